/*
 * Stand-in for SmartShow's dialog button listener (DialogBtnClickListener), which the registry
 * does not serve. which is the button index: 0 = confirm, 1 = cancel.
 */
package com.coder.zzq.smartshow.dialog;

public interface DialogBtnClickListener {
    void onBtnClick(SmartDialog dialog, int which, Object data);
}
