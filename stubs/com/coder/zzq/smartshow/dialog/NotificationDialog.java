/*
 * Stand-in for SmartShow's one-button dialog (NotificationDialog), which the registry does not
 * serve: title, message and a confirm button (which = 0).
 */
package com.coder.zzq.smartshow.dialog;

public class NotificationDialog extends MessageDialog<NotificationDialog> {
}
