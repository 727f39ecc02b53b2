package com.quavebex.corp.msc15.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ObservableBoolean;
import androidx.databinding.ObservableField;
import androidx.databinding.ObservableInt;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.TextViewBindingAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import contacts.viewmodel.ContactsViewModel;

/**
 * Binds contact_activity to ContactsViewModel (variable id 1): the visibilities of the progress
 * bar (tag binding_1), the list (binding_2), the empty view (binding_3) with its message
 * (binding_4), the module label (binding_5, text = title) and the button (binding_6, state =
 * hasSelection, click = refresh()).
 */
public class ContactActivityBindingImpl extends ContactActivityBinding {

    /**
     * The toolbar carries no binding expression, so it is found by id in slot 7.
     */
    private static final SparseIntArray viewIds = new SparseIntArray();
    static {
        viewIds.put(corp.msc.pro.R.id.toolbar, 7);
    }

    private final ProgressBar progressView;
    private final LinearLayout emptyView;
    private final TextView emptyMessageText;
    private final TextView moduleText;
    private final FloatingActionButton doneButton;
    private RefreshClickListener refreshClickListener;
    /**
     * Bits 0x1..0x80: the observable fields of local ids 0..7 changed (progressVisibility,
     * contentVisibility, emptyVisibility, errorVisibility, retryVisibility, emptyMessage, title,
     * hasSelection); 0x100: viewModel changed; 0x200: full rebind.
     */
    private long dirtyFlags = -1;

    public ContactActivityBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 8, null, viewIds));
    }

    private ContactActivityBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 8, (RecyclerView) bindings[2], (Toolbar) bindings[7]);
        ((View) bindings[0]).setTag(null);
        this.progressView = (ProgressBar) bindings[1];
        this.progressView.setTag(null);
        this.contactList.setTag(null);
        this.emptyView = (LinearLayout) bindings[3];
        this.emptyView.setTag(null);
        this.emptyMessageText = (TextView) bindings[4];
        this.emptyMessageText.setTag(null);
        this.moduleText = (TextView) bindings[5];
        this.moduleText.setTag(null);
        this.doneButton = (FloatingActionButton) bindings[6];
        this.doneButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x200L;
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
            setViewModel((ContactsViewModel) variable);
            return true;
        }
        return false;
    }

    @Override
    public void setViewModel(ContactsViewModel viewModel) {
        this.viewModel = viewModel;
        synchronized (this) {
            dirtyFlags |= 0x100L;
        }
        notifyPropertyChanged(1);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only a change of the whole observable (fieldId 0) rebinds.
        if (fieldId != 0 || localFieldId < 0 || localFieldId > 7) {
            return false;
        }
        synchronized (this) {
            dirtyFlags |= 1L << localFieldId;
        }
        return true;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags;
        synchronized (this) {
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        ContactsViewModel viewModel = this.viewModel;
        // A new view model or a full rebind re-registers every field.
        boolean all = (dirtyFlags & 0x300L) != 0;
        ObservableInt progress = viewModel != null ? viewModel.progressVisibility : null;
        ObservableInt content = viewModel != null ? viewModel.contentVisibility : null;
        ObservableInt empty = viewModel != null ? viewModel.emptyVisibility : null;
        ObservableInt error = viewModel != null ? viewModel.errorVisibility : null;
        ObservableInt retry = viewModel != null ? viewModel.retryVisibility : null;
        ObservableField<String> emptyMessage = viewModel != null ? viewModel.emptyMessage : null;
        ObservableField<String> title = viewModel != null ? viewModel.title : null;
        ObservableBoolean hasSelection = viewModel != null ? viewModel.hasSelection : null;

        if (all || (dirtyFlags & 0x1L) != 0) {
            updateRegistration(0, progress);
            this.progressView.setVisibility(progress != null ? progress.get() : View.VISIBLE);
        }
        if (all || (dirtyFlags & 0x2L) != 0) {
            updateRegistration(1, content);
            this.contactList.setVisibility(content != null ? content.get() : View.VISIBLE);
        }
        if (all || (dirtyFlags & 0x4L) != 0) {
            updateRegistration(2, empty);
            this.emptyView.setVisibility(empty != null ? empty.get() : View.VISIBLE);
        }
        if (all || (dirtyFlags & 0x8L) != 0) {
            updateRegistration(3, error);
            this.moduleText.setVisibility(error != null ? error.get() : View.VISIBLE);
        }
        if (all || (dirtyFlags & 0x10L) != 0) {
            updateRegistration(4, retry);
            this.doneButton.setVisibility(retry != null ? retry.get() : View.VISIBLE);
        }
        if (all || (dirtyFlags & 0x20L) != 0) {
            updateRegistration(5, emptyMessage);
            TextViewBindingAdapter.setText(this.emptyMessageText, emptyMessage != null ? emptyMessage.get() : null);
        }
        if (all || (dirtyFlags & 0x40L) != 0) {
            updateRegistration(6, title);
            TextViewBindingAdapter.setText(this.moduleText, title != null ? title.get() : null);
        }
        if (all || (dirtyFlags & 0x80L) != 0) {
            updateRegistration(7, hasSelection);
            ContactsViewModel.setButtonState(this.doneButton, hasSelection != null && hasSelection.get());
        }
        if (all) {
            if (viewModel != null && this.refreshClickListener == null) {
                this.refreshClickListener = new RefreshClickListener();
            }
            this.doneButton.setOnClickListener(viewModel == null ? null : this.refreshClickListener.setValue(viewModel));
        }
    }

    public static class RefreshClickListener implements View.OnClickListener {
        private ContactsViewModel value;

        public RefreshClickListener setValue(ContactsViewModel value) {
            this.value = value;
            return value == null ? null : this;
        }

        @Override
        public void onClick(View arg0) {
            this.value.refresh();
        }
    }
}
