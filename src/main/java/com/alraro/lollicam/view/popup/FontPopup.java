/*
 * Shows a full-screen popup listing the fonts from FontManager, each row drawn in its own typeface
 * with a check mark on the selected name. The constructor inflates the layout and wires the
 * RecyclerView to an inner adapter that reads the fonts list and selectedFont. It then pre-scrolls
 * toward the selected entry. Tapping a row passes its name and file path to the listener and
 * dismisses the popup, and showPopup applies the window settings before showing.
 */
package com.alraro.lollicam.view.popup;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alraro.lollicam.R;
import com.alraro.lollicam.utils.FontManager;

import java.util.ArrayList;

public class FontPopup {
    public final int layoutResId = R.layout.popup_array_type;
    private ArrayList<FontManager.FontItem> fonts = new ArrayList<>();
    private ImageButton closeButton;
    private OnFontSelectedListener listener = null;
    private WindowManager windowManager;
    private LayoutInflater inflater;
    private View contentView;
    private PopupWindow popupWindow;
    private ViewGroup rootView;
    private Activity activity;
    private String selectedFont = null;
    private RecyclerView recyclerView;
    private FontListAdapter adapter;

    public FontPopup(Activity activity, String selectedFont, OnFontSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
        this.selectedFont = selectedFont;
        this.fonts = FontManager.getInstance().getFonts();

        this.inflater = (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.windowManager = (WindowManager) activity.getSystemService(Activity.WINDOW_SERVICE);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);

        this.popupWindow = new PopupWindow(activity);
        this.popupWindow.setAnimationStyle(R.style.popup_out_ani);

        // setContentView must run before the findViewById calls below, since they search
        // contentView.
        setContentView(inflater.inflate(R.layout.popup_array_type, null));
        rootView = contentView.findViewById(R.id.root);
        recyclerView = contentView.findViewById(R.id.vertical_recycler);
        adapter = new FontListAdapter();

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Names are compared with equals, so a null selectedFont matches nothing and no scroll
        // happens; only the first matching name counts.
        for (int i = 0; i < fonts.size(); i++) {
            if (fonts.get(i).getName().equals(this.selectedFont)) {
                // Entries up to index 5 are not scrolled to. Beyond that, the list scrolls to i -
                // 5 so the selection sits about five rows down, or straight to i near the end.
                // With 20 fonts, i = 8 scrolls to 3, and i = 17 gives 22 > 20 and scrolls to 17.
                if (i > 5) {
                    if ((i + 5) > fonts.size()) {
                        recyclerView.scrollToPosition(i);
                    } else {
                        recyclerView.scrollToPosition(i - 5);
                    }
                }
                break;
            }
        }

        closeButton = contentView.findViewById(R.id.popup_array_type_view_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public boolean isShowing() {
        return (popupWindow != null && popupWindow.isShowing());
    }

    public void setContentView(View contentView) {
        this.contentView = contentView;
        this.popupWindow.setContentView(contentView);
    }

    /**
     * configurePopup runs on each show. Any exception thrown while showing is printed and
     * swallowed, so the caller gets no signal that nothing appeared.
     */
    public void showPopup(View anchorView, PopupWindow.OnDismissListener listener) {
        this.configurePopup();
        try {
            this.popupWindow.setOnDismissListener(listener);
            this.popupWindow.showAtLocation(anchorView, Gravity.CENTER, 0, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void configurePopup() {
        // The popup covers the whole screen.
        this.popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        this.popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.popupWindow.setTouchable(true);
        this.popupWindow.setFocusable(true);
        // Being focusable with a background drawable set lets the back key dismiss the popup.
        this.popupWindow.setOutsideTouchable(true);
        this.popupWindow.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.tw__transparent));
    }

    /**
     * Does nothing if the popup is not showing, so the close button and a row tap can both call
     * it.
     */
    public void dismiss() {
        if (popupWindow != null && popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    public interface OnFontSelectedListener {
        void onFontSelected(String name, String fontFilePath);
    }

    public class FontListAdapter extends RecyclerView.Adapter {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only creates FontViewHolder instances.
            bindRowHolder((FontViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createRowHolder(parent, viewType);
        }

        public FontViewHolder createRowHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.popup_font_list_row, parent, false);

            return new FontViewHolder(view);
        }

        public void bindRowHolder(FontViewHolder holder, int position) {
            final FontManager.FontItem font = fonts.get(position);
            holder.nameText.setText(font.getName());
            // Each row renders its name in the font it names, loaded from the font's file path.
            Typeface typeface = Typeface.createFromFile(font.getPath());
            holder.nameText.setTypeface(typeface);
            // Visibility is set in both branches because a recycled holder keeps the visibility of
            // the row it showed before.
            if (font.getName().equals(selectedFont)) {
                holder.checkIcon.setVisibility(View.VISIBLE);
            } else {
                holder.checkIcon.setVisibility(View.GONE);
            }
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // listener is called without a null check, so the constructor must receive a
                    // non-null listener for row taps to work.
                    listener.onFontSelected(font.getName(), font.getPath());
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            return fonts.size();
        }

        public class FontViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout rootLayout;
            public TextView nameText;
            public ImageView checkIcon;

            public FontViewHolder(View itemView) {
                super(itemView);
                rootLayout = itemView.findViewById(R.id.root);
                nameText = itemView.findViewById(R.id.font_name_txt);
                checkIcon = itemView.findViewById(R.id.check_img);
            }

        }
    }

}
