/*
 * Supplies a value on demand through ValueProvider: get() passes the stored argument and
 * DataSource.Factory to one of four static DelegateFactoryLoader helpers, chosen by the kind fixed
 * at construction.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DataSource;

import functional.ValueProvider;

public final class d_2 implements ValueProvider {
    public final int a;
    public final Object b;
    public final DataSource.Factory c;

    public d_2(Object arg, DataSource.Factory factory, int kind) {
        this.a = kind;
        this.b = arg;
        this.c = factory;
    }

    @Override // functional.ValueProvider
    public final Object get() {
        // Kinds 0 to 2 cast b to a Class. Every other kind casts b to the DelegateFactoryLoader
        // itself. The arg given to the constructor must therefore match the kind, or the cast
        // throws ClassCastException.
        switch (a) {
            case 0:
                return DefaultMediaSourceFactory.DelegateFactoryLoader.a((Class) this.b, this.c);
            case 1:
                return DefaultMediaSourceFactory.DelegateFactoryLoader.e((Class) this.b, this.c);
            case 2:
                return DefaultMediaSourceFactory.DelegateFactoryLoader.d((Class) this.b, this.c);
            default:
                return DefaultMediaSourceFactory.DelegateFactoryLoader.c((DefaultMediaSourceFactory.DelegateFactoryLoader) this.b, this.c);
        }
    }
}
