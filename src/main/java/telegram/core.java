/*
 * Routes the program entry point and the equals, toString, hashCode and clone methods to Clojure
 * functions held in private vars of the telegram.core namespace. Each method reads its var on
 * every call and falls back to the Object behavior when the var is unbound or holds nil.
 */
package telegram;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

public class core {
  private static final Var mainVar;
  private static final Var equalsVar;
  private static final Var toStringVar;
  private static final Var hashCodeVar;
  private static final Var cloneVar;
  static {
    // The vars are interned before the namespace loads, so they exist even if the namespace never
    // defines them.
    mainVar = Var.internPrivate("telegram.core", "-main");
    equalsVar = Var.internPrivate("telegram.core", "-equals");
    toStringVar = Var.internPrivate("telegram.core", "-toString");
    hashCodeVar = Var.internPrivate("telegram.core", "-hashCode");
    cloneVar = Var.internPrivate("telegram.core", "-clone");
    try
    {
        // Any failure while loading escapes class initialization unwrapped.
        Util.loadWithClass("/telegram/core", core.class);
    }
    catch(Throwable t)
    {
        throw rethrow(t);
    }
  }
  
  public boolean equals(Object other) {
    Object f = equalsVar.isBound() ? equalsVar.get() : null;
    if(f != null) {
      // A non-Boolean result throws ClassCastException.
      return ((Boolean) (((IFn) f).invoke(this, other))).booleanValue();
    }
    else {
      return super.equals(other);
    }
  }
  
  public String toString() {
    Object f = toStringVar.isBound() ? toStringVar.get() : null;
    if(f != null) {
      return (String) (((IFn) f).invoke(this));
    }
    else {
      return super.toString();
    }
  }
  
  public int hashCode() {
    Object f = hashCodeVar.isBound() ? hashCodeVar.get() : null;
    if(f != null) {
      // Any Number result is accepted and narrowed with intValue.
      return ((Number) (((IFn) f).invoke(this))).intValue();
    }
    else {
      return super.hashCode();
    }
  }
  
  public Object clone()
    {
        try
        {
            Object f = cloneVar.isBound() ? cloneVar.get() : null;
            // Without a function, Object.clone throws CloneNotSupportedException, since this class
            // does not implement Cloneable.
            return f == null ? super.clone() : ((IFn) f).invoke(this);
        }
        catch(Throwable t)
        {
            throw rethrow(t);
        }
    }
  
  public core() {}
  
  public static void main(String argv[]) {
    Object f = mainVar.isBound() ? mainVar.get() : null;
    // Arguments {"a","b"} are applied as two separate string arguments.
    if(f != null) {
      ((IFn) f).applyTo(RT.seq(argv));
    }
    else {
      throw new UnsupportedOperationException("telegram.core/-main not defined");
    }
  }
  
  // Rethrows any throwable unchecked, without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable x)
        throws T
    {
        throw (T) x;
    }
  
}
