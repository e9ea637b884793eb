/*
 * Stand-in for the v7 MediaRouteSelector (android.support.v7.media.MediaRouteSelector) and its
 * Builder: the control categories a MediaRouter callback asks for.
 */
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    final List<String> categories;

    MediaRouteSelector(List<String> categories) {
        this.categories = categories;
    }

    public static final class Builder {
        private final ArrayList<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            // A null category is kept here; the support Builder throws IllegalArgumentException.
            if (!categories.contains(category)) {
                categories.add(category);
            }
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(new ArrayList<>(categories));
        }
    }
}
