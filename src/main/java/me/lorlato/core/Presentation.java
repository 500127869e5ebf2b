package me.lorlato.core;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import me.lorlato.api.Resource;

/** The plainest view of a Resource: its title and body on a banner. */
public class Presentation {
    public final Resource resource;
    private View view;

    Presentation(Resource resource) {
        this.resource = resource;
    }

    /** The view once it was built for showing, else null. */
    public View getView() {
        return view;
    }

    /**
     * Builds a new view on every call and keeps only the latest one for getView. Title and body go
     * on two lines, in black on yellow.
     */
    View createView(Context context) {
        TextView text = new TextView(context);
        text.setText(resource.title + "\n" + resource.body);
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.BLACK);
        text.setBackgroundColor(Color.rgb(255, 214, 0));
        // The padding is in pixels, so it looks smaller on denser screens.
        text.setPadding(16, 16, 16, 16);
        view = text;
        return view;
    }
}
