package com.quavebex.corp.msc15.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.InverseBindingListener;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.lifecycle.MutableLiveData;

import com.quavebex.corp.msc15.login.LoginViewModel;

/**
 * Binding of act_login with the viewModel (variable id 1): the key field (tag binding_1) is bound
 * both ways to verificationKey, loading shows the progress bar (binding_3) and disables field and
 * button, and the button (binding_2) calls login().
 */
public class LoginBinding extends ViewDataBinding {

    private final EditText keyField;
    private final Button loginButton;
    private final ProgressBar progressBar;
    private LoginViewModel viewModel;
    private LoginClickListener loginClickListener;
    /**
     * Bits: 0x1 verificationKey changed, 0x2 loading changed, 0x4 viewModel changed, 0x8 full
     * rebind. Starts with every bit set.
     */
    private long dirtyFlags = -1;

    /**
     * Typing writes the field's text back into viewModel.verificationKey.
     */
    private final InverseBindingListener keyFieldTextChanged = new InverseBindingListener() {
        @Override
        public void onChange() {
            String text = TextViewBindingAdapter.getTextString(keyField);
            LoginViewModel viewModel = LoginBinding.this.viewModel;
            if (viewModel != null) {
                viewModel.getVerificationKey().setValue(text);
            }
        }
    };

    public LoginBinding(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, null, null));
    }

    private LoginBinding(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local fields: 0 is verificationKey, 1 is loading.
        super(bindingComponent, root, 2);
        ((View) bindings[0]).setTag(null);
        this.keyField = (EditText) bindings[1];
        this.keyField.setTag(null);
        this.loginButton = (Button) bindings[2];
        this.loginButton.setTag(null);
        this.progressBar = (ProgressBar) bindings[3];
        this.progressBar.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x8L;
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
            setViewModel((LoginViewModel) variable);
            return true;
        }
        return false;
    }

    public void setViewModel(LoginViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 0x4L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    public LoginViewModel getViewModel() {
        return viewModel;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // fieldId 0 is a change of the whole LiveData value.
        if (fieldId != 0) {
            return false;
        }
        switch (localFieldId) {
            case 0:
                synchronized (this) {
                    dirtyFlags |= 0x1L;
                }
                return true;
            case 1:
                synchronized (this) {
                    dirtyFlags |= 0x2L;
                }
                return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        LoginViewModel viewModel = this.viewModel;
        String key = null;
        boolean loading = false;
        LoginClickListener clickListener = null;

        if ((dirtyFlags & 0xDL) != 0) {
            MutableLiveData<String> keyData = viewModel != null ? viewModel.getVerificationKey() : null;
            updateLiveDataRegistration(0, keyData);
            if (keyData != null) {
                key = keyData.getValue();
            }
        }
        if ((dirtyFlags & 0xEL) != 0) {
            MutableLiveData<Boolean> loadingData = viewModel != null ? viewModel.getLoading() : null;
            updateLiveDataRegistration(1, loadingData);
            loading = safeUnbox(loadingData != null ? loadingData.getValue() : null);
        }
        if ((dirtyFlags & 0xCL) != 0 && viewModel != null) {
            if (this.loginClickListener == null) {
                this.loginClickListener = new LoginClickListener();
            }
            clickListener = this.loginClickListener.setValue(viewModel);
        }

        if ((dirtyFlags & 0xDL) != 0) {
            TextViewBindingAdapter.setText(this.keyField, key);
        }
        if ((dirtyFlags & 0xEL) != 0) {
            this.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            this.keyField.setEnabled(!loading);
            this.loginButton.setEnabled(!loading);
        }
        if ((dirtyFlags & 0x8L) != 0) {
            TextViewBindingAdapter.setTextWatcher(this.keyField, null, null, null, keyFieldTextChanged);
        }
        if ((dirtyFlags & 0xCL) != 0) {
            this.loginButton.setOnClickListener(clickListener);
        }
    }

    public static class LoginClickListener implements View.OnClickListener {
        private LoginViewModel value;

        public LoginClickListener setValue(LoginViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.login();
        }
    }
}
