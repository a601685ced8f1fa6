/*
 * Gives the app's activities a set of ready-made title bar styles on top of BaseActivity. Each
 * variant configures the inherited mCustomTitlebar in one pass: background, left icon, title
 * colour and title text, and in most variants an 18 sp size converted to pixels. Each variant also
 * wires the left button, by default to finish the current activity. Every variant does nothing
 * when mCustomTitlebar is null, so it is safe to call from a screen without a title bar.
 */
package com.norvorix.ecg.base;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.norvorix.ecg.R;
import com.namexzh.baselibrary.base.BaseActivity;
import com.namexzh.baselibrary.util.DisplayUtil;

public abstract class BaseBusinessActivity extends BaseActivity{



    /**
     * Adds nothing to BaseActivity's setup; it only forwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Standard bar: white background, dark grey title, ic_left icon that closes the activity.
     */
    protected void setTitleBar(String title) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.WHITE);
            mCustomTitlebar.setLeftIcon(R.drawable.ic_left);
            mCustomTitlebar.setTitle_textColor(Color.parseColor("#333333"));
            mCustomTitlebar.setTilte(title);
            // The size is given as 18 sp and converted with DisplayUtil.sp2px before being passed
            // to the bar.
            mCustomTitlebar.setTitleTextSize(DisplayUtil.sp2px(activity, 18));
            // The back button finishes the host activity directly, without setting a result.
            mCustomTitlebar.setLeftListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Same look as the one-argument version, but the caller's listener replaces the default finish
     * and is passed straight to the bar.
     */
    protected void setTitleBar(String title,View.OnClickListener onClickListener) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.WHITE);
            mCustomTitlebar.setLeftIcon(R.drawable.ic_left);
            mCustomTitlebar.setTitle_textColor(Color.parseColor("#333333"));
            mCustomTitlebar.setTilte(title);
            mCustomTitlebar.setTitleTextSize(DisplayUtil.sp2px(activity, 18));
            mCustomTitlebar.setLeftListener(onClickListener);

        }
    }

    /**
     * Fixed #dd4b39 background with a caller-chosen icon and title colour; it also calls
     * setLineGone, and the back button still finishes.
     */
    protected void setTitleBar(String title,int leftIcon,int textColor) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.parseColor("#dd4b39"));
            mCustomTitlebar.setLeftIcon(leftIcon);
            mCustomTitlebar.setTitle_textColor(textColor);
            mCustomTitlebar.setLineGone();
            mCustomTitlebar.setTilte(title);
            mCustomTitlebar.setTitleTextSize(DisplayUtil.sp2px(activity, 18));
            mCustomTitlebar.setLeftListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }


    /**
     * Transparent bar with a dark title. The left button is switched off through
     * setShow_left_button(false), yet a finish listener is still attached, so it works if the
     * button is shown again later.
     */
    protected void setTitleBarTrans(String title) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.TRANSPARENT);
            mCustomTitlebar.setLeftIcon(R.drawable.ic_left);
            mCustomTitlebar.setShow_left_button(false);
            mCustomTitlebar.setTitle_textColor(Color.parseColor("#333333"));
            mCustomTitlebar.setTilte(title);
            mCustomTitlebar.setTitleTextSize(DisplayUtil.sp2px(activity, 18));
            mCustomTitlebar.setLeftListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Like setTitleBarTrans, but with a white title and an added setLineGone call.
     */
    protected void setTitleBarTrans1(String title) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.TRANSPARENT);
            mCustomTitlebar.setLeftIcon(R.drawable.ic_left);
            mCustomTitlebar.setShow_left_button(false);
            mCustomTitlebar.setTitle_textColor(Color.WHITE);
            mCustomTitlebar.setTilte(title);
            mCustomTitlebar.setLineGone();
            mCustomTitlebar.setTitleTextSize(DisplayUtil.sp2px(activity, 18));
            mCustomTitlebar.setLeftListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Transparent bar with a white title and the return_blue icon. The caller's listener goes to
     * the right side, while the left button keeps the default finish.
     */
    protected void setTitleBarTrans2(String title,View.OnClickListener onClickListener) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.TRANSPARENT);
            mCustomTitlebar.setLeftIcon(R.drawable.return_blue);
            mCustomTitlebar.setTitle_textColor(Color.WHITE);
            mCustomTitlebar.setTilte(title);
            mCustomTitlebar.setLineGone();
            mCustomTitlebar.setTitleTextSize(DisplayUtil.sp2px(activity, 18));
            mCustomTitlebar.setRightListener(onClickListener);
            mCustomTitlebar.setLeftListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });

        }
    }
    /**
     * Same as setTitleBar(String) except the left button is hidden; the finish listener stays
     * wired.
     */
    protected void setTitleBarNoLeft(String title) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.WHITE);
            mCustomTitlebar.setLeftIcon(R.drawable.ic_left);
            mCustomTitlebar.setShow_left_button(false);
            mCustomTitlebar.setTitle_textColor(Color.parseColor("#333333"));
            mCustomTitlebar.setTilte(title);
            mCustomTitlebar.setTitleTextSize(DisplayUtil.sp2px(activity, 18));
            mCustomTitlebar.setLeftListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
        }
    }

    /**
     * Blue background, black title and the ic_back icon. The right side shows rightTitle in white
     * and calls l on tap. No text size is set here, so the title keeps the bar's existing size.
     */
    protected void setTitleBarAndRightText(String title, String rightTitle,View.OnClickListener l) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.BLUE);
            mCustomTitlebar.setLeftIcon(R.drawable.ic_back);
            mCustomTitlebar.setTitle_textColor(Color.BLACK);
            mCustomTitlebar.setTilte(title);
            mCustomTitlebar.setLeftListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.finish();
                }
            });
            mCustomTitlebar.setTvRightTextColor(Color.WHITE);
            mCustomTitlebar.setTvRight(rightTitle, l);


        }
    }
    /**
     * Both sides are caller-controlled: l for the ic_biao left icon and r for the ic_can right
     * icon. There is no finish fallback and no title size change.
     */
    protected void setTitleBarAndRightImg(String title,View.OnClickListener l,View.OnClickListener r) {
        if (mCustomTitlebar != null) {
            mCustomTitlebar.setTitleBarBackground(Color.WHITE);
            mCustomTitlebar.setLeftIcon(R.drawable.ic_biao);
       mCustomTitlebar.setRightIcon(R.drawable.ic_can);
            mCustomTitlebar.setTitle_textColor(Color.BLACK);
            mCustomTitlebar.setTilte(title);
            mCustomTitlebar.setLeftListener(l);
     mCustomTitlebar.setRightListener(r);
        }
    }

    /**
     * Only forwards to BaseActivity; subclasses override it to handle their own request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
