package androidx.databinding;

/**
 * Stand-in for the interface that the data-binding annotation processor generates into every app
 * (this build runs no annotation processor). The app's bindings pass no component.
 */
public interface DataBindingComponent {
}
