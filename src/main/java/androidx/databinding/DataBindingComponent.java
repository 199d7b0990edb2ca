package androidx.databinding;

/**
 * The binding component type the bindings take (what the data binding compiler generates). Every
 * binding adapter here is static, so it has no members.
 */
public interface DataBindingComponent {
}
