package com.quavebex.corp.msc15.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.quavebex.corp.msc15.androidqflow.AndroidQFlowViewModel;

/**
 * Binding of act_android_q_flow: its button (tag binding_1) ends the step through the viewModel
 * (variable id 1).
 */
public class AndroidQFlowBinding extends ViewDataBinding {

    private final Button continueButton;
    private AndroidQFlowViewModel viewModel;
    private DoneClickListener doneClickListener;
    /**
     * Bit 0x1: viewModel changed; 0x2: full rebind. Starts with every bit set.
     */
    private long dirtyFlags = -1;

    public AndroidQFlowBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, null, null));
    }

    private AndroidQFlowBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        this.continueButton = (Button) bindings[1];
        this.continueButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return dirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        if (1 == variableId) {
            setViewModel((AndroidQFlowViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(AndroidQFlowViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public AndroidQFlowViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        AndroidQFlowViewModel viewModel = this.viewModel;
        DoneClickListener doneListener = null;
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            if (this.doneClickListener == null) {
                this.doneClickListener = new DoneClickListener();
            }
            doneListener = this.doneClickListener.setValue(viewModel);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.continueButton.setOnClickListener(doneListener);
        }
    }

    public static class DoneClickListener implements View.OnClickListener {
        private AndroidQFlowViewModel value;

        public DoneClickListener setValue(AndroidQFlowViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.emitDone();
        }
    }
}
