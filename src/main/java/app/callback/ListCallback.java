package app.callback;

/**
 * Marks the screen that hosts a list adapter and receives its row actions (SurveyListAdapter casts
 * it back to FormListFragment to open a sent survey).
 */
public interface ListCallback {
}
