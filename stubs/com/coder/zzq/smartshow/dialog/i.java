/*
 * Stand-in for SmartShow's dialog button listener (DialogBtnClickListener), which the registry
 * does not serve. which is the button index: 0 = confirm, 1 = cancel.
 */
package com.coder.zzq.smartshow.dialog;

public interface i {
    void a(t dialog, int which, Object data);
}
