package com.quavebex.corp.msc15.databinding;

import android.view.View;
import android.widget.Button;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.quavebex.corp.msc15.sessionactive.ActiveSessionViewModel;

/**
 * Binding of act_active_session_notice: its two buttons (tags binding_1 and binding_2) confirm or
 * cancel through the viewModel (variable id 1).
 */
public class ActiveSessionNoticeBinding extends ViewDataBinding {

    private final Button confirmButton;
    private final Button cancelButton;
    private ActiveSessionViewModel viewModel;
    private ConfirmClickListener confirmClickListener;
    private CancelClickListener cancelClickListener;
    /**
     * Bit 0x1: viewModel changed; 0x2: full rebind. Starts with every bit set.
     */
    private long dirtyFlags = -1;

    public ActiveSessionNoticeBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, null, null));
    }

    private ActiveSessionNoticeBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0);
        ((View) bindings[0]).setTag(null);
        this.confirmButton = (Button) bindings[1];
        this.confirmButton.setTag(null);
        this.cancelButton = (Button) bindings[2];
        this.cancelButton.setTag(null);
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
            setViewModel((ActiveSessionViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(ActiveSessionViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public ActiveSessionViewModel getViewModel() {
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
        ActiveSessionViewModel viewModel = this.viewModel;
        ConfirmClickListener confirmListener = null;
        CancelClickListener cancelListener = null;
        if ((dirtyFlags & 0x3L) != 0 && viewModel != null) {
            if (this.confirmClickListener == null) {
                this.confirmClickListener = new ConfirmClickListener();
            }
            confirmListener = this.confirmClickListener.setValue(viewModel);
            if (this.cancelClickListener == null) {
                this.cancelClickListener = new CancelClickListener();
            }
            cancelListener = this.cancelClickListener.setValue(viewModel);
        }
        if ((dirtyFlags & 0x3L) != 0) {
            this.confirmButton.setOnClickListener(confirmListener);
            this.cancelButton.setOnClickListener(cancelListener);
        }
    }

    public static class ConfirmClickListener implements View.OnClickListener {
        private ActiveSessionViewModel value;

        public ConfirmClickListener setValue(ActiveSessionViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.emitConfirmed();
        }
    }

    public static class CancelClickListener implements View.OnClickListener {
        private ActiveSessionViewModel value;

        public CancelClickListener setValue(ActiveSessionViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.emitCanceled();
        }
    }
}
