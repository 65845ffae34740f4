package com.garvaro.flexibleesimtransfer;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Reads a screen as a person sees it: the shown views, their texts, and the view that shows a text. */
final class Screens {
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        for (TextView text : all(view, TextView.class)) texts.add(text.getText().toString());
        return texts;
    }

    static TextView find(View view, String text) {
        for (TextView shown : all(view, TextView.class)) {
            if (text.contentEquals(shown.getText())) return shown;
        }
        throw new AssertionError("No view shows " + text + " in " + texts(view));
    }

    /** The shown views of a type, in screen order. */
    static <T extends View> List<T> all(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(view, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (type.isInstance(view)) found.add(type.cast(view));
        if (view instanceof ViewGroup group) {
            for (int index = 0; index < group.getChildCount(); ++index) {
                collect(group.getChildAt(index), type, found);
            }
        }
    }

    private Screens() {}
}
