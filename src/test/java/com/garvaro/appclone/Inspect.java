package com.garvaro.appclone;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** What the tests and the start read off the screens and the device stand-in. */
final class Inspect {
    /** Every view of the type under root, root included, in layout order. */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(views(group.getChildAt(i), type));
        return found;
    }

    /** The text of every TextView under root, in layout order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        for (TextView view : views(root, TextView.class)) texts.add(view.getText().toString());
        return texts;
    }

    /** The device's user with the id, or null when it has none. */
    static JSONObject user(int id) throws JSONException {
        JSONArray users = DeviceHost.state().getJSONArray("users");
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getInt("id") == id) return users.getJSONObject(i);
        return null;
    }

    private Inspect() {}
}
