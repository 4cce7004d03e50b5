package com.elnovia.icsp.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A vertical LinearLayout that acts as a radio group for every RadioButton below it, including
 * buttons nested inside row layouts, which android.widget.RadioGroup does not handle. Checking one
 * button (by touch, setChecked or {@link #check(int)}) unchecks the others and notifies the
 * listener.
 *
 * Written in Java so Kotlin callers can use both getCheckedRadioButtonId() and
 * checkedRadioButtonId.
 */
public class MyRadioGroup extends LinearLayout {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(MyRadioGroup group, int checkedId);
    }

    private int checkedId = View.NO_ID;
    private boolean protectFromCheckedChange = false;
    private OnCheckedChangeListener onCheckedChangeListener;
    private final CompoundButton.OnCheckedChangeListener childListener =
            new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (protectFromCheckedChange) {
                        return;
                    }
                    if (isChecked) {
                        setCheckedId(buttonView.getId());
                    } else if (buttonView.getId() == checkedId) {
                        setCheckedId(View.NO_ID);
                    }
                }
            };

    public MyRadioGroup(Context context) {
        super(context);
        setOrientation(VERTICAL);
    }

    public MyRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] {android.R.attr.orientation});
        if (!a.hasValue(0)) {
            setOrientation(VERTICAL);
        }
        a.recycle();
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Inflation adds a row layout only after its own children, so its buttons are found here.
        attachButtons(child);
        super.addView(child, index, params);
    }

    private void attachButtons(View v) {
        if (v instanceof RadioButton) {
            RadioButton rb = (RadioButton) v;
            if (rb.getId() == View.NO_ID) {
                rb.setId(View.generateViewId());
            }
            rb.setOnCheckedChangeListener(childListener);
            if (rb.isChecked()) {
                if (checkedId != View.NO_ID && checkedId != rb.getId()) {
                    setButtonChecked(checkedId, false);
                }
                checkedId = rb.getId();
            }
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                attachButtons(g.getChildAt(i));
            }
        }
    }

    /** Checks the button with this id (View.NO_ID or -1 clears the selection). */
    public void check(int id) {
        if (id != View.NO_ID && id == checkedId) {
            return;
        }
        if (id == View.NO_ID) {
            clearCheck();
            return;
        }
        setButtonChecked(id, true);
        // setButtonChecked fires childListener, which updates checkedId; this covers an id with no
        // attached button.
        if (checkedId != id) {
            setCheckedId(id);
        }
    }

    public void clearCheck() {
        if (checkedId != View.NO_ID) {
            setButtonChecked(checkedId, false);
        }
        setCheckedId(View.NO_ID);
    }

    public int getCheckedRadioButtonId() {
        return checkedId;
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListener = listener;
    }

    private void setCheckedId(int id) {
        if (id == checkedId) {
            return;
        }
        int old = checkedId;
        checkedId = id;
        if (old != View.NO_ID && old != id) {
            setButtonChecked(old, false);
        }
        if (onCheckedChangeListener != null) {
            onCheckedChangeListener.onCheckedChanged(this, checkedId);
        }
    }

    private void setButtonChecked(int id, boolean checked) {
        View v = findViewById(id);
        if (v instanceof RadioButton) {
            RadioButton rb = (RadioButton) v;
            if (rb.isChecked() == checked) {
                return;
            }
            if (checked) {
                rb.setChecked(true);
            } else {
                protectFromCheckedChange = true;
                rb.setChecked(false);
                protectFromCheckedChange = false;
            }
        }
    }
}
