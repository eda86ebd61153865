// Stand-in for Tencent's QQ SDK: the callback of QQ login and API calls. Not the real SDK.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
