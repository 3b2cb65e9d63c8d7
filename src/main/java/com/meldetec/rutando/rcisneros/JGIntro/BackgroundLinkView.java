/*
 * Clickable link card bound to one JGUrlLink at a time; clicks on the card or its enter button go
 * to a LinkListener together with the bound link. bind picks one of two looks. A link with a
 * position flag gets a pressed/normal state background from caller drawables, the link's own
 * layout params and a hidden enter button. Any other link gets a themed background, a label and a
 * one- or two-line title taken from its flags and text. onAttachedToWindow saves the params given
 * by the parent, so bind can restore them for unflagged links.
 */
package com.meldetec.rutando.rcisneros.JGIntro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meldetec.library.extensions.JGTextManager;
import com.meldetec.library.extensions.ViewUtils;
import com.meldetec.rutando.rcisneros.Global.JGUrlLink;
import com.meldetec.rutando.rcisneros.R;

public class BackgroundLinkView extends RelativeLayout {

    /**
     * The bound link; while it is null the view is invisible and clicks do nothing.
     */
    private JGUrlLink item;
    private ImageView enterButton;
    private TextView buttonLabel, titleUp, titleDown;
    private LinkListener listener;
    /**
     * Layout params captured on first attach. It stays null until then, so bind before attach
     * leaves the layout params alone.
     */
    private ViewGroup.LayoutParams defaultLayoutParams;

    public BackgroundLinkView(Context context) {
        super(context);
        this.initView(context);
    }

    public BackgroundLinkView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView(context);
    }

    public BackgroundLinkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView(context);
    }

    /**
     * The pressed state is added first because a StateListDrawable uses the first matching entry,
     * and the wildcard matches every state. Either drawable may be null, in which case that state
     * is left out.
     */
    private Drawable createBackground(Drawable pressedDrawable, Drawable backDrawable) {
        StateListDrawable stateList = new StateListDrawable();
        if (pressedDrawable != null)
            stateList.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
        if (backDrawable != null)
            stateList.addState(StateSet.WILD_CARD, backDrawable);

        return stateList;
    }

    // Bits 8-11 pick the background, bits 0-3 the label colour and bits 4-7 the title colour
    private void applyStyle(int theme) {
        // Example: flags 0x111 pick purple (0x100 = 256), the light title colour (0x10 = 16) and
        // the light label colour (1). Any unlisted value in a group falls back to the dark option.
        switch (theme & 0xf00) {
            case 256:
                ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableRes(getContext(), R.drawable.linkview_backgroud_purple));
                break;
            
            case 512:
                ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableRes(getContext(), R.drawable.linkview_backgroud_green));
                break;

            case 768:
                ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableRes(getContext(), R.drawable.linkview_backgroud_red));
                break;

            default:
                ViewUtils.setBackgroundCompat(this, ViewUtils.getDrawableRes(getContext(), R.drawable.linkview_backgroud_dark));
                break;
        }
        switch (theme & 0xf) {
            case 1:
                ViewUtils.setTextColor(buttonLabel, ViewUtils.getColorRes(getContext(), R.color.link_info_light));
                break;

            default:
                ViewUtils.setTextColor(buttonLabel, ViewUtils.getColorRes(getContext(), R.color.link_info_dark));
                break;
        }
        switch (theme & 0xf0) {
            case 16:
                ViewUtils.setTextColor(titleUp, ViewUtils.getColorRes(getContext(), R.color.link_title_light));
                ViewUtils.setTextColor(titleDown, ViewUtils.getColorRes(getContext(), R.color.link_title_light));
                break;
            
            default:
                ViewUtils.setTextColor(titleUp, ViewUtils.getColorRes(getContext(), R.color.link_title_dark));
                ViewUtils.setTextColor(titleDown, ViewUtils.getColorRes(getContext(), R.color.link_title_dark));
                break;
        }
    }

    /**
     * Splits on newlines. With two or more lines, the first goes to the upper label and the second
     * to the lower one, and extra lines are dropped. With a single line or an empty title, the
     * text goes to the lower label and the upper one is cleared.
     */
    private void setTitle(String title) {
        String[] pieces;
        if (JGTextManager.isNullOrEmpty(title))
            pieces = new String[] { "" };
        else
            pieces = title.split("\n");

        if (pieces.length > 1) {
            ViewUtils.setTextValue(titleUp, pieces[0]);
            ViewUtils.setTextValue(titleDown, pieces[1]);
        } else {
            ViewUtils.setTextValue(titleDown, pieces[0]);
            ViewUtils.setTextValue(titleUp, "");
        }
    }

    public void initView(Context context) {
        inflate(context, R.layout.skview_01_link_view, this);
        this.buttonLabel = (TextView)findViewById(R.id.buttonLabel);
        this.titleUp = (TextView)findViewById(R.id.titleLabelUp);
        this.titleDown = (TextView)findViewById(R.id.titleLabelDown);
        this.enterButton = (ImageView)findViewById(R.id.btnEnter);
        // The enter button and the whole card send the same callback. Nothing is sent while no
        // link or no listener is set.
        ViewUtils.setClickListener(this.enterButton, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((listener != null) && (item != null))
                    listener.onLinkClick(item);
            }
        });

        ViewUtils.setClickListener(this, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ((listener != null) && (item != null))
                    listener.onLinkClick(item);
            }
        });

        // Theme 0 gives the dark background and dark text colours as the starting look.
        applyStyle(0);
        // Skipped in the layout editor so the preview stays visible; at runtime the card starts
        // hidden with no link.
        if (!isInEditMode())
            bind(null, null, null);
    }

    public void bind(JGUrlLink link, Drawable pressedDrawable, Drawable backDrawable) {
        this.item = link;


        if (item != null) {
            // The position flag decides which of the two looks below is used.
            boolean customizable = item.hasPositionFlag();

            if (customizable) {
                ViewUtils.setBackgroundCompat(this, this.createBackground(pressedDrawable, backDrawable));
                if (defaultLayoutParams != null)
                    this.setLayoutParams(link.getLayoutParams());
                ViewUtils.setViewVisibility(enterButton, View.INVISIBLE);
            } else {
                ViewUtils.setViewVisibility(enterButton, View.VISIBLE);
                if (defaultLayoutParams != null)
                    this.setLayoutParams(defaultLayoutParams);
                applyStyle(item.getFlags());

                // Falls back to a string resource when the link has no layout spec text.
                String label = JGTextManager.isNullOrEmpty(item.getLayoutSpec()) ? JGTextManager.getInstance().getString(R.string.view_01_link_title) : item.getLayoutSpec();
                ViewUtils.setTextValue(buttonLabel, label);
                setTitle(item.getTitle());
            }
        }

        ViewUtils.setViewVisibility(this, (item != null) ? VISIBLE : INVISIBLE);
    }

    public JGUrlLink getItem() {
        return item;
    }

    public LinkListener getListener() {
        return listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Runs only on the first attach, so later reattachments do not overwrite the saved
        // original params with the link's own.
        if (defaultLayoutParams == null) {
            defaultLayoutParams = this.getLayoutParams();
            if ((item != null) && (item.hasPositionFlag()))
                setLayoutParams(item.getLayoutParams());
        }
    }

    public void setListener(LinkListener listener) {
        this.listener = listener;
    }

}
