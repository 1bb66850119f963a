// Stand-in for the IntelliJ platform: one frame and status bar per project, with the widgets of the registered factories.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class WindowManager {
    private static final WindowManager ourInstance = new WindowManager();
    private final Map<Project, Frame> mFrames = new LinkedHashMap<>();

    public static WindowManager getInstance() {
        return ourInstance;
    }

    /** Null for no project or a closed (disposed) one. */
    public IdeFrame getIdeFrame(Project project) {
        // The platform gives a frame only for a project open in a window, and null otherwise (as
        // in headless mode); this stub makes a frame and status bar on first request for any
        // project that is not disposed.
        if (project == null || Disposer.isDisposed(project))
            return null;
        Frame frame;
        synchronized (mFrames) {
            frame = mFrames.get(project);
            if (frame != null)
                return frame;
            frame = new Frame(project);
            mFrames.put(project, frame);
        }
        Frame created = frame;
        Disposer.register(project, () -> {
            synchronized (mFrames) {
                mFrames.remove(project);
            }
            created.mStatusBar.disposeAll();
        });
        // This stub never calls canBeEnabledOn and keeps no user setting for turning widgets on or
        // off, while the platform checks both before adding a factory's widget.
        created.mStatusBar.addFactoryWidgets();
        return created;
    }

    public StatusBar getStatusBar(Project project) {
        IdeFrame frame = getIdeFrame(project);
        return frame == null ? null : frame.getStatusBar();
    }

    private static final class Frame implements IdeFrame {
        private final Project mProject;
        private final Bar mStatusBar;

        Frame(Project project) {
            mProject = project;
            mStatusBar = new Bar(project);
        }

        @Override
        public StatusBar getStatusBar() {
            return mStatusBar;
        }

        @Override
        public Project getProject() {
            return mProject;
        }
    }

    private static final class Bar implements StatusBar {
        private final Project mProject;
        private final Map<String, StatusBarWidget> mWidgets = new LinkedHashMap<>();
        private final Map<String, JComponent> mComponents = new LinkedHashMap<>();
        private final Map<String, StatusBarWidgetFactory> mFactories = new LinkedHashMap<>();
        private final JPanel mPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        private final JLabel mInfo = new JLabel();

        Bar(Project project) {
            mProject = project;
            mPanel.add(mInfo);
        }

        void addFactoryWidgets() {
            for (StatusBarWidgetFactory factory : StatusBarWidgetFactory.EP_NAME.getExtensionList()) {
                if (!factory.isAvailable(mProject))
                    continue;
                StatusBarWidget widget = factory.createWidget(mProject);
                synchronized (this) {
                    mFactories.put(widget.ID(), factory);
                }
                addWidget(widget);
            }
        }

        @Override
        public Project getProject() {
            return mProject;
        }

        @Override
        public void addWidget(StatusBarWidget widget) {
            JComponent component = widget instanceof CustomStatusBarWidget custom ? custom.getComponent() : new JLabel();
            synchronized (this) {
                mWidgets.put(widget.ID(), widget);
                mComponents.put(widget.ID(), component);
            }
            onSwingThread(() -> mPanel.add(component));
            widget.install(this);
            updateWidget(widget.ID());
        }

        @Override
        public void addWidget(StatusBarWidget widget, Disposable parentDisposable) {
            addWidget(widget);
            String id = widget.ID();
            Disposer.register(parentDisposable, () -> {
                if (getWidget(id) == widget)
                    removeWidget(id);
            });
        }

        @Override
        public void removeWidget(String id) {
            StatusBarWidget widget;
            JComponent component;
            StatusBarWidgetFactory factory;
            synchronized (this) {
                widget = mWidgets.remove(id);
                component = mComponents.remove(id);
                factory = mFactories.remove(id);
            }
            if (component != null)
                onSwingThread(() -> mPanel.remove(component));
            if (widget == null)
                return;
            if (factory != null)
                factory.disposeWidget(widget);
            else
                widget.dispose();
        }

        void disposeAll() {
            for (String id : getWidgetIds())
                removeWidget(id);
        }

        @Override
        public synchronized StatusBarWidget getWidget(String id) {
            return mWidgets.get(id);
        }

        @Override
        public void updateWidget(String id) {
            StatusBarWidget widget = getWidget(id);
            JComponent component;
            synchronized (this) {
                component = mComponents.get(id);
            }
            if (widget == null || widget instanceof CustomStatusBarWidget || !(component instanceof JLabel label))
                return;
            StatusBarWidget.WidgetPresentation presentation = widget.getPresentation();
            // The presentation's click consumer and text alignment are never used in this stub, so
            // a click on the label does nothing; the platform runs the click consumer when the
            // widget is clicked.
            String text = presentation instanceof StatusBarWidget.TextPresentation textPresentation ? textPresentation.getText() : null;
            String tooltip = presentation == null ? null : presentation.getTooltipText();
            onSwingThread(() -> {
                label.setText(text);
                label.setToolTipText(tooltip);
                if (presentation instanceof StatusBarWidget.IconPresentation iconPresentation)
                    label.setIcon(iconPresentation.getIcon());
            });
        }

        @Override
        public void setInfo(String text) {
            onSwingThread(() -> mInfo.setText(text));
        }

        @Override
        public String getInfo() {
            return mInfo.getText();
        }

        @Override
        public synchronized List<String> getWidgetIds() {
            return new ArrayList<>(mWidgets.keySet());
        }

        @Override
        public String getWidgetText(String id) {
            StatusBarWidget widget = getWidget(id);
            if (widget == null)
                return null;
            if (!(widget instanceof CustomStatusBarWidget custom)) {
                StatusBarWidget.WidgetPresentation presentation = widget.getPresentation();
                return presentation instanceof StatusBarWidget.TextPresentation text ? text.getText() : "";
            }
            Component component = custom.getComponent();
            if (!component.isVisible())
                return "";
            return component instanceof JLabel label ? label.getText() : "";
        }

        @Override
        public JComponent getComponent() {
            return mPanel;
        }

        private static void onSwingThread(Runnable runnable) {
            if (SwingUtilities.isEventDispatchThread())
                runnable.run();
            else
                SwingUtilities.invokeLater(runnable);
        }
    }
}
