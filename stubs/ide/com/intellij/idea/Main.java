// Stand-in for the IntelliJ Platform (IDE host): the host's start. It loads the plugin.xml files on
// the classpath and shows one window: a menu with the plugins' actions (each action's update decides
// whether it shows) and Settings, the project it opened, and the event log. Give a project
// directory as the argument; none opens the default project.
package com.intellij.idea;

import com.intellij.notification.EventLog;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;

import java.awt.BorderLayout;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public final class Main {
  private Main() {}

  public static void main(String[] args) {
    Project project = args.length > 0 ? new Project(Path.of(args[0]).toAbsolutePath()) : ProjectManager.getInstance().getDefaultProject();
    Application app = ApplicationManager.getApplication();
    Map<AnAction, JMenuItem> items = new LinkedHashMap<>();
    JMenu menu = new JMenu("Nornetix");
    try {
      for (String[] a : app.getActions().values()) {
        AnAction action = (AnAction) Class.forName(a[0]).getConstructor().newInstance();
        JMenuItem item = new JMenuItem(a[1]);
        item.addActionListener(e -> action.actionPerformed(new AnActionEvent(project)));
        items.put(action, item);
        menu.add(item);
      }
      for (Object c : app.getExtensions("applicationConfigurable")) {
        @SuppressWarnings("unchecked")
        Class<? extends Configurable> type = (Class<? extends Configurable>) Class.forName((String) c);
        // Each registered configurable gets its own "Settings…" menu item opening only that page,
        // whereas the IDE shows all configurables as pages in one Settings tree.
        JMenuItem settings = new JMenuItem("Settings…");
        settings.addActionListener(e -> ShowSettingsUtil.getInstance().showSettingsDialog(project, type));
        menu.add(settings);
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Couldn't create what plugin.xml registers", e);
    }
    menu.addMenuListener(new MenuListener() {
      @Override public void menuSelected(MenuEvent e) {
        items.forEach((action, item) -> {
          AnActionEvent event = new AnActionEvent(project);
          // update always runs here on the Swing event thread, whatever getActionUpdateThread
          // returns, whereas the IDE runs the update of BGT actions on a background thread.
          action.update(event);
          item.setVisible(event.getPresentation().isVisible());
        });
      }

      @Override public void menuDeselected(MenuEvent e) {}

      @Override public void menuCanceled(MenuEvent e) {}
    });
    SwingUtilities.invokeLater(() -> {
      JFrame frame = new JFrame("Nornetix host");
      JMenuBar bar = new JMenuBar();
      bar.add(menu);
      frame.setJMenuBar(bar);
      frame.add(new JLabel(" Project: " + (project.isDefault() ? "(default project)" : project.getBasePath())), BorderLayout.NORTH);
      frame.add(new JScrollPane(EventLog.component()), BorderLayout.CENTER);
      frame.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
      frame.setSize(900, 600);
      frame.setVisible(true);
      EventLog.log("Started with " + String.join(", ", app.getActions().keySet()));
    });
  }
}
