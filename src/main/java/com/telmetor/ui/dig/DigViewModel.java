/*
 * Keeps a single text value set once in the constructor and hands it out as read-only LiveData for
 * a screen to observe.
 */
package com.telmetor.ui.dig;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

public class DigViewModel extends ViewModel {

    private MutableLiveData<String> mText;

    public DigViewModel() {
        mText = new MutableLiveData<>();
        mText.setValue("This is home fragment");
    }

    public LiveData<String> getText() {
        return mText;
    }
}
