/*
 * Inherits everything from ListWidgetProvider; being a distinct class makes it a distinct
 * component.
 */
package com.melnetor.whatswidget.provider;

public class ListWidgetProvider_3x3 extends ListWidgetProvider {

}
