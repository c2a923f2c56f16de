package androidx.databinding;

/**
 * The component interface that the data-binding compiler writes for an application (nothing here
 * generates it). It is empty: every binding adapter of the app is a static method.
 */
public interface DataBindingComponent {
}
