/*
 * Inherits everything from ListWidgetProvider; being a distinct class makes it a distinct
 * component.
 */
package com.melnetor.whatswidget.provider;

public class ListWidgetProvider_4x4 extends ListWidgetProvider {

}
