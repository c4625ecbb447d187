package android.databinding;

/**
 * What the data-binding compiler generates: the component interface that bindings and
 * DataBindingUtil take. The app has no binding adapters, so it declares no getters.
 */
public interface DataBindingComponent {
}
