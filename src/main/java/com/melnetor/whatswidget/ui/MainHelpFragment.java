/*
 * Builds the help screen from two parts. An upgrade link, shown only when this is not the full
 * version, opens the upgrade dialog. The HTML help text has links that become tappable only when
 * some activity can handle a mailto URI.
 */
package com.melnetor.whatswidget.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melnetor.whatswidget.R;
import com.melnetor.whatswidget.license.License;

public class MainHelpFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.activity_main__help, container, false);
		Context context = container.getContext();
		
        // show upgrade dialog
        TextView upgradeLink = (TextView) view.findViewById(R.id.help__fullversion_link);
        upgradeLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                License.showUpgradeDialog(container.getContext());
            }
        });
        upgradeLink.setVisibility(License.isFullVersion(context) ? View.GONE : View.VISIBLE);
        
        // email / mailto
        TextView tvHelp = (TextView) view.findViewById(R.id.help__text);
		// Html.fromHtml turns the string's markup into styled spans, so any links in it become
		// link spans.
		tvHelp.setText(Html.fromHtml(getString(R.string.help_text)));
		
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto://foo@bar.com"));
		// Resolving a sample mailto intent checks whether any installed app can handle mail links.
		// If none can, the text keeps no link movement method, so its links stay inert instead of
		// being tapped with no handler.
		ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(i, 0);
		if (resolveInfo != null) {
			tvHelp.setMovementMethod(LinkMovementMethod.getInstance());
			tvHelp.setClickable(true);
		}
		
		return view;
	}
}
