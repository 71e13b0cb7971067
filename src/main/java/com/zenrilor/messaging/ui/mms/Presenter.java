/*
 * Base class for presenters that hold a view and a model and subscribe themselves to the model's
 * change notifications when built.
 */
package com.zenrilor.messaging.ui.mms;

import android.content.Context;

import com.zenrilor.messaging.interfaces.ViewInterface;
import com.zenrilor.messaging.model.IModelChangedObserver;
import com.zenrilor.messaging.model.Model;

public abstract class Presenter implements IModelChangedObserver {

    protected Model mModel;
    protected ViewInterface mView;

    public Presenter(Context context, ViewInterface view, Model model) {
        this.mView = view;
        this.mModel = model;

        // Registering here means every subclass is subscribed on construction. A null model throws
        // NullPointerException at this call.
        mModel.registerModelChangedObserver(this);
    }


}
