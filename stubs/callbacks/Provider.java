// Stand-in (stubs/): a supplier that hands the player builder one fixed object.
package callbacks;

import com.google.common.base.Supplier;

public final class Provider implements Supplier<Object> {
    public final int kind;
    public final Object value;

    public Provider(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public Object get() {
        return value;
    }
}
