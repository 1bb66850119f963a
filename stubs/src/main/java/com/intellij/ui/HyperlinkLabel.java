// Stand-in for the IntelliJ platform: a label with a link part; clicking it notifies the hyperlink listeners.
package com.intellij.ui;

import java.awt.Cursor;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class HyperlinkLabel extends JLabel {
    private final List<HyperlinkListener> mListeners = new CopyOnWriteArrayList<>();
    private String mLinkText = "";

    public HyperlinkLabel() {
        this("");
    }

    public HyperlinkLabel(String text) {
        super(text);
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // This stub treats a click anywhere on the label as a link click, while the
                // platform reacts only to clicks on the link text itself.
                if (!mLinkText.isEmpty())
                    doClick();
            }
        });
    }

    /** Text where the link part is marked with &lt;hyperlink&gt;...&lt;/hyperlink&gt;. */
    public void setTextWithHyperlink(String text) {
        int start = text.indexOf("<hyperlink>");
        int end = text.indexOf("</hyperlink>");
        if (start < 0 || end < start) {
            mLinkText = "";
            setText(text);
            return;
        }
        mLinkText = text.substring(start + "<hyperlink>".length(), end);
        setText("<html>" + text.substring(0, start) + "<a href=''>" + mLinkText + "</a>" + text.substring(end + "</hyperlink>".length()) + "</html>");
        setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    public String getLinkText() {
        return mLinkText;
    }

    public void setIconAtRight(boolean atRight) {
        setHorizontalTextPosition(atRight ? SwingConstants.LEADING : SwingConstants.TRAILING);
    }

    public void addHyperlinkListener(HyperlinkListener listener) {
        mListeners.add(listener);
    }

    /** Acts as a click on the link. */
    public void doClick() {
        HyperlinkEvent event = new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, null, mLinkText);
        for (HyperlinkListener listener : mListeners)
            listener.hyperlinkUpdate(event);
    }
}
