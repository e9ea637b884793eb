/*
 * Stand-in for the v7 MediaRouteSelector (android.support.v7.d.f) and its Builder (f.a_2): the
 * control categories a MediaRouter callback asks for.
 */
package android.support.v7.d;

import java.util.ArrayList;
import java.util.List;

public final class f {
    final List<String> categories;

    f(List<String> categories) {
        this.categories = categories;
    }

    /** MediaRouteSelector.Builder */
    public static final class a_2 {
        private final ArrayList<String> categories = new ArrayList<>();

        /** addControlCategory */
        public a_2 a(String category) {
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        /** build */
        public f a() {
            return new f(new ArrayList<>(categories));
        }
    }
}
