// Stand-in for the icepick library: type of the custom bundlers a generated $$Icepick class may name.
package icepick;

public interface Bundler<T> {
}
