/*
 * Turns each parsed response bean into exactly one onSuccess or onFailure call, except that
 * token-invalid and forced-logout codes trigger an app restart instead.
 */
package com.kk.kkpicbook.api;

import com.kk.kkpicbook.App;
import com.kk.kkpicbook.entity.BaseBean;

import retrofit2.HttpException;

public abstract class BaseObserver<T extends BaseBean> extends io.reactivex.observers.DisposableObserver {

    @Override
    public void onNext(Object o) {
        // Unchecked cast to T, so the stream must emit the bean type this observer was declared
        // for.
        handleBean((T) o);
    }

    public void handleBean(T bean) {
        if (bean.isSuccess()) {
            onSuccess(bean);
        } else {
            if (ErrorCodes.CODE_TOKEN_INVALID.equals(bean.getCode())
                    || ErrorCodes.CODE_FORCE_LOGOUT.equals(bean.getCode())) {
                // Neither onSuccess nor onFailure runs for these two codes, so subclasses never
                // see them.
                App.restartToMain();
            } else {
                onFailure(bean.getCode(), bean.getErrorMsg());
            }
        }
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof HttpException) {
            HttpException exception = (HttpException) e;
            onFailure(String.valueOf(exception.code()), exception.message());
        } else {
            // Non-HTTP errors such as connection failures are reported with code -1 and the
            // exception message, which may be null.
            onFailure("-1", e.getMessage());
        }
    }

    @Override
    public void onComplete() {

    }

    protected abstract void onFailure(String code, String msg);

    protected abstract void onSuccess(T bean);
}
