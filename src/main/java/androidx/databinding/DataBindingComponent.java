package androidx.databinding;

/**
 * The binding component the data-binding compiler generates for an app. None of the app's layouts
 * uses an instance binding adapter, so it declares no getters; bindings take it as a plain
 * argument (null from DataBindingUtil's default component).
 */
public interface DataBindingComponent {
}
