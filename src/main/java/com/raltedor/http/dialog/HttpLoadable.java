/*
 * Lets the request layer drive a loading dialog: show it, set its title and text, and close it
 * unless isKeepShowing asks to keep it open.
 */
package com.raltedor.http.dialog;

/**
 * Description: 请求时的加载框
 */
public interface HttpLoadable {

    void showDialog();

    void setHttpDialogTitle(String title);

    void setHttpDialogContent(String content);

    /**
     * @return true 请求成功后加载框继续显示
     */
    boolean isKeepShowing();

    void dismissHttpDialog();
}
