package com.zenbevio.versioncontrol.ui.calendar;

import java.awt.FlowLayout;
import java.util.Calendar;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

/**
 * A date picker: one spinner over days, shown as day, month and year. The arrows step the part
 * under the caret.
 */
public class DateChooserPanel extends JPanel {
    private final SpinnerDateModel mModel = new SpinnerDateModel(new Date(), null, null, Calendar.DAY_OF_MONTH);

    public DateChooserPanel() {
        super(new FlowLayout(FlowLayout.LEFT));
        JSpinner spinner = new JSpinner(mModel);
        spinner.setEditor(new JSpinner.DateEditor(spinner, "dd MMM yyyy"));
        add(new JLabel("Date:"));
        add(spinner);
    }

    public void setDate(Date date) {
        mModel.setValue(date);
    }

    public Date getDate() {
        return mModel.getDate();
    }
}
