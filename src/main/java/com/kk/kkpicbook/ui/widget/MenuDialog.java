/*
 * Menu dialog that lists a string array through an ArrayAdapter, either as a full-width bottom
 * sheet or as a 150dp-wide popup near a given point. The constructor decides the mode: the
 * two-argument one sets gravity to BOTTOM, while the five-argument one leaves gravity at 0, which
 * sends onCreate into the popup branch. Choosing a row or cancel closes the dialog, and a row also
 * reports its position to the listener.
 */
package com.kk.kkpicbook.ui.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.kk.kkpicbook.R;
import com.kk.kkpicbook.library.util.DensityUtils;

public class MenuDialog extends BaseDialog {

    private ListView     listView;
    private View         divider;
    private TextView     cancelView;

    private Context      context;
    private String[]     items;
    private MenuItemListener itemListener;

    /**
     * Both stay 0 unless the five-argument constructor sets them, so the bottom branch always
     * places the window with zero offsets.
     */
    private int          offsetX = 0;
    private int          offsetY = 0;
    private int          gravity;
    private boolean      hideCancel = false;

    public MenuDialog(@NonNull Context context, String[] items) {
        super(context, R.style.bottomDialogTheme);
        this.context = context;
        this.items = items;
        gravity = Gravity.BOTTOM;
    }

    /**
     * @param hideCancel 是否不显示取消按钮
     */
    public MenuDialog(@NonNull Context context, String[] items, int offsetX, int offsetY, boolean hideCancel) {
        super(context, R.style.menuDialogTheme);
        this.context = context;
        this.items = items;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.hideCancel = hideCancel;
    }

    public void setItemListener(MenuItemListener itemListener) {
        this.itemListener = itemListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_menu);

        Window window = getWindow();
        if (window != null) {
            if (gravity == Gravity.BOTTOM) {
                WindowManager.LayoutParams params = window.getAttributes();
                window.setGravity(gravity);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                params.x = offsetX;
                params.y = offsetY;
                window.setAttributes(params);
                window.setWindowAnimations(R.style.anim_bottom_show);
            } else {
                WindowManager.LayoutParams params = window.getAttributes();
                window.setGravity(Gravity.LEFT | Gravity.TOP);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = DensityUtils.dp2px(150.0f);
                // The popup is shifted up and left of the given point: at density 3, dp2px(150) is
                // 450 px and dp2px(100) is 300 px, so offsets 600 and 900 give x 150 and y 600.
                params.x = offsetX - DensityUtils.dp2px(150.0f);
                params.y = offsetY - DensityUtils.dp2px(100.0f);
            }
        }

        initViews();
        // 点击外部 dismiss
        setCanceledOnTouchOutside(true);
    }

    private void initViews() {
        listView = (ListView) findViewById(R.id.lvList);
        divider = findViewById(R.id.vLine);
        cancelView = (TextView) findViewById(R.id.tvCancel);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.dialog_menu_item, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // dismiss comes first, so the listener runs with the menu already closed; position
                // is the index into items.
                dismiss();
                if (itemListener != null) {
                    itemListener.onItemSelected(position);
                }
            }
        });
        // The cancel row and its divider are hidden together; the two-argument constructor always
        // keeps both.
        if (hideCancel) {
            cancelView.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
        }

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public interface MenuItemListener {
        /**
         * which is the zero-based index of the tapped entry in the items array.
         */
        void onItemSelected(int which);
    }
}
