package support.util.sql;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * List setup helper used by the developer server-order screen.
 */
public final class SqlBuilder {
    private SqlBuilder() {
    }

    public static final class Strings {
        private Strings() {
        }

        /**
         * Gives the list a LinearLayoutManager with that orientation (1 = vertical) and direction;
         * without one a RecyclerView lays out no rows.
         */
        public static void configure(int orientation, boolean reverseLayout, RecyclerView list) {
            list.setLayoutManager(new LinearLayoutManager(list.getContext(), orientation, reverseLayout));
        }
    }
}
