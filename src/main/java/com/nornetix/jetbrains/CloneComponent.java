/*
 * Supplies the repository picker for the clone dialog, with a card layout that switches between a
 * sign-in prompt and a repository list depending on whether `Accounts` has an account. When signed
 * in, `refresh` starts `load`, which fetches your repositories on a pooled thread. Each keystroke
 * in the search box drops the previous server answers, redraws from the local list, and restarts a
 * 300 ms timer that later asks the server for text matches and an exact reference. Background
 * results come back through `invokeLater` and are discarded if a newer load or search has begun;
 * `show` merges everything into the list. `doValidateAll` checks the target directory, and
 * `doClone` creates its parent before handing the clone to Git.
 */
package com.nornetix.jetbrains;

import com.intellij.icons.AllIcons;
import com.intellij.ide.impl.ProjectUtil;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextBrowseFolderListener;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vcs.CheckoutProvider;
import com.intellij.openapi.vcs.ui.cloneDialog.VcsCloneDialogExtensionComponent;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.CollectionListModel;
import com.intellij.ui.ColoredListCellRenderer;
import com.intellij.ui.DocumentAdapter;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.SearchTextField;
import com.intellij.ui.SimpleTextAttributes;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBList;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import git4idea.checkout.GitCheckoutProvider;
import git4idea.commands.Git;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;

import org.jetbrains.annotations.NotNull;

/// The Nornetix panel of the clone dialog. It lists your repositories, filtered by the search box
/// above it; anything else is searched on the server after a pause and appended under your matches.
/// Pasting an `owner/name` or a link resolves exactly and comes first.
final class CloneComponent extends VcsCloneDialogExtensionComponent {
  private final Project project;
  /**
   * The dialog's modality; every `invokeLater` here passes it so callbacks still run while the
   * modal clone dialog is open.
   */
  private final ModalityState modality;
  private final CardLayout cards = new CardLayout();
  /**
   * Holds both cards, and `refresh` flips between `SIGNED_OUT` and `SIGNED_IN`.
   */
  private final JPanel root = new JPanel(cards);
  /**
   * Header text that `refresh` fills with the server host and login.
   */
  private final JBLabel account = new JBLabel();
  private final SearchTextField search = new SearchTextField(false);
  /**
   * Backs `list`. `load` clears it, and `show` replaces its whole contents on each redraw.
   */
  private final CollectionListModel<Repo> model = new CollectionListModel<>();
  private final JBList<Repo> list = new JBList<>(model);
  /**
   * Starts at the base directory, then follows the selected repository until the user edits it.
   */
  private final TextFieldWithBrowseButton directory = new TextFieldWithBrowseButton();
  /**
   * Appears only on the signed-out card; `refresh` fills in its text.
   */
  private final JBLabel serverLabel = new JBLabel();
  /**
   * Also serves as the focus target and the validation anchor while signed out.
   */
  private final JButton signInButton = new JButton("Sign In with Browser…");

  /** Your repositories as loaded - which is what "no query" shows. */
  private List<Repo> mine = List.of();
  /** What search returned for the text in the box. */
  private List<Repo> found = List.of();
  /** The repo the search box names exactly, if it names one. Pinned above everything. */
  private Repo looked;
  /**
   * Set by the directory field's listener on a user edit. After that, selecting a repository no
   * longer overwrites the path; nothing shown here clears it again.
   */
  private boolean directoryEdited;
  /**
   * True only while `setDirectoryText` writes, so the document listener can tell code from typing.
   */
  private boolean settingDirectory;
  /** Bumped by every load, so a slow fetch that lost the race can't overtake the one that won. */
  private final AtomicInteger loads = new AtomicInteger();
  /**
   * Generation counter for server searches, playing the same role for `searchServer` that `loads`
   * plays for `load`.
   */
  private final AtomicInteger searches = new AtomicInteger();
  /**
   * One-shot debounce timer: `restart` on each keystroke means a search fires only after 300 ms
   * without typing.
   */
  private final Timer searchTimer;

  CloneComponent(Project project, ModalityState modality) {
    this.project = project;
    this.modality = modality;

    // Both cards are added before `refresh` runs, because `cards.show` can only switch to a name
    // that is already present.
    root.add(signedOutPanel(), SIGNED_OUT);
    root.add(signedInPanel(), SIGNED_IN);

    searchTimer = new Timer(300, e -> searchServer());
    searchTimer.setRepeats(false);
    // Stopping the timer on dispose keeps a pending tick from calling `searchServer` after the
    // dialog has closed.
    Disposer.register(this, searchTimer::stop);

    // The change callback is moved onto the EDT with the dialog's modality, because `refresh`
    // touches Swing state.
    Accounts.get().onChange(() -> ApplicationManager.getApplication().invokeLater(this::refresh, modality), this);
    // The first call picks the card and, when signed in, starts loading.
    refresh();
  }

  // signed out

  private JComponent signedOutPanel() {
    // This is a single centered column: `gridx` is 0 and `gridy` keeps its default RELATIVE value,
    // so each `add` with the shared `c` lands on a new row. Only `insets` changes between rows.
    JPanel p = new JPanel(new GridBagLayout());
    GridBagConstraints c = new GridBagConstraints();
    c.gridx = 0;
    c.anchor = GridBagConstraints.CENTER;
    c.insets = JBUI.insetsBottom(8);

    JBLabel title = new JBLabel("Sign in to Nornetix", Plugin.ICON, SwingConstants.CENTER);
    title.setFont(JBUI.Fonts.label().biggerOn(3).asBold());
    p.add(title, c);

    JBLabel text = new JBLabel("""
      <html><div style='text-align:center;width:300px'>Sign in with your passkey in the browser to see \
      your repositories. Git then uses this sign-in to pull and push.</div></html>""");
    text.setForeground(UIUtil.getContextHelpForeground());
    p.add(text, c);

    c.insets = JBUI.insets(8, 0);
    // The callback re-runs `refresh` so the panel switches to the signed-in card once sign-in
    // completes.
    signInButton.addActionListener(e -> SignInDialogs.signInWithBrowser(project, acct -> refresh()));
    p.add(signInButton, c);
    c.insets = JBUI.insetsBottom(4);
    p.add(Plugin.link("Use an access token…", () -> SignInDialogs.signInWithToken(project, acct -> refresh())), c);

    serverLabel.setForeground(UIUtil.getContextHelpForeground());
    c.insets = JBUI.insetsTop(16);
    p.add(serverLabel, c);
    c.insets = JBUI.emptyInsets();
    // Opens the settings page, where the server that `serverLabel` names is changed.
    p.add(Plugin.link("Change server…", () -> ShowSettingsUtil.getInstance()
      .showSettingsDialog(project, SettingsPage.class)), c);
    return p;
  }

  // signed in

  private JComponent signedInPanel() {
    JPanel header = new JPanel(new BorderLayout(JBUI.scale(8), 0));
    header.add(account, BorderLayout.CENTER);
    // Signing out runs on a pooled thread, not on the EDT, and reaches the current `Accounts`.
    header.add(Plugin.link("Sign out", () -> ApplicationManager.getApplication()
      .executeOnPooledThread(() -> Accounts.get().signOut())), BorderLayout.EAST);

    // Placeholder text shown while the box is empty.
    search.getTextEditor().getEmptyText().setText("Search repositories, or paste owner/name or a link");
    search.addDocumentListener(new DocumentAdapter() {
      @Override protected void textChanged(@NotNull DocumentEvent e) {
        // The answers we had are now for a query the user has moved on from.
        found = List.of();
        // Clearing the pin as well means `show` immediately redraws from `mine` alone, filtered by
        // the new text.
        looked = null;
        show();
        // Resets the 300 ms delay, so only the last keystroke of a burst leads to a server search.
        searchTimer.restart();
      }
    });
    // Down from the field moves onto the list, like every search box in the IDE.
    search.getTextEditor().addKeyListener(new KeyAdapter() {
      @Override public void keyPressed(KeyEvent e) {
        // Does nothing on an empty list; otherwise it selects the first row if nothing is selected
        // yet.
        if (e.getKeyCode() == KeyEvent.VK_DOWN && model.getSize() > 0) {
          list.requestFocusInWindow();
          if (list.getSelectedIndex() < 0) list.setSelectedIndex(0);
        }
      }
    });

    list.setName("nornetix.repositories");
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    list.setCellRenderer(new ColoredListCellRenderer<>() {
      @Override protected void customizeCellRenderer(@NotNull JList<? extends Repo> l, Repo r, int i, boolean sel, boolean focus) {
        // Example: a private, archived fork `acme/tool` renders as a padlock, `acme/tool`, then
        // greyed `  Private · archived · fork`, then its description if that is not blank.
        setIcon(r.isPrivate() ? AllIcons.Nodes.Padlock : AllIcons.Vcs.Branch);
        append(r.fullName());
        StringBuilder tags = new StringBuilder(r.isPrivate() ? "  Private" : "  Public");
        if (r.archived()) tags.append(" · archived");
        if (r.fork()) tags.append(" · fork");
        append(tags.toString(), SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES);
        if (r.description() != null && !r.description().isBlank())
          append("   " + r.description(), SimpleTextAttributes.GRAYED_ATTRIBUTES);
      }
    });
    list.addListSelectionListener(e -> {
      // Ignores intermediate events while a selection is still changing.
      if (e.getValueIsAdjusting()) return;
      Repo r = list.getSelectedValue();
      // Fills the directory from the selection only until the user has typed a path.
      if (r != null && !directoryEdited) setDirectory(r);
      // OK is enabled exactly when a row is selected.
      getDialogStateListener().onOkActionEnabled(r != null);
    });

    directory.addBrowseFolderListener(new TextBrowseFolderListener(
      FileChooserDescriptorFactory.createSingleFolderDescriptor().withTitle("Directory to Clone Into"), project));
    directory.getTextField().getDocument().addDocumentListener(new DocumentAdapter() {
      @Override protected void textChanged(@NotNull DocumentEvent e) {
        // Writes made through `setDirectoryText` are not counted as user edits.
        if (!settingDirectory) directoryEdited = true;
      }
    });

    JPanel dir = new JPanel(new BorderLayout(JBUI.scale(8), 0));
    dir.add(new JBLabel("Directory:"), BorderLayout.WEST);
    dir.add(directory, BorderLayout.CENTER);

    JPanel top = new JPanel(new BorderLayout(0, JBUI.scale(8)));
    top.add(header, BorderLayout.NORTH);
    top.add(search, BorderLayout.SOUTH);

    JPanel p = new JPanel(new BorderLayout(0, JBUI.scale(8)));
    p.add(top, BorderLayout.NORTH);
    p.add(ScrollPaneFactory.createScrollPane(list), BorderLayout.CENTER);
    p.add(dir, BorderLayout.SOUTH);
    p.setBorder(JBUI.Borders.empty(10, 12, 0, 12));

    // Goes through `setDirectoryText`, so this default does not mark the field as edited.
    setDirectoryText(ProjectUtil.getBaseDir());
    return p;
  }

  private void setDirectory(Repo r) {
    // Example: for `acme/tool`, `name()` is `tool`, and the path becomes the base directory joined
    // with `Util.folderName("tool")`.
    setDirectoryText(Paths.get(ProjectUtil.getBaseDir(), Util.folderName(r.name())).toString());
  }

  private void setDirectoryText(String text) {
    settingDirectory = true;
    // The `finally` clears the flag even if `setText` throws, so later typing is still recorded.
    try { directory.setText(text); } finally { settingDirectory = false; }
  }

  // loading

  /** Shows the card for the current sign-in state, and loads your repositories when signed in.
      Runs on the EDT. */
  private void refresh() {
    Accounts.Account a = Accounts.get().account();
    // Notifies the dialog listener before either branch runs.
    getDialogStateListener().onListItemChanged();
    if (a == null) {
      serverLabel.setText("Server: " + Util.host(Accounts.get().server()));
      cards.show(root, SIGNED_OUT);
      // Signed out, OK stays disabled whatever was selected before.
      getDialogStateListener().onOkActionEnabled(false);
      return;
    }
    // An HTML label with the login in bold.
    account.setText("<html>Signed in to " + Util.host(a.server()) + " as <b>" + a.login() + "</b></html>");
    cards.show(root, SIGNED_IN);
    load();
  }

  private void load() {
    // Starts a new generation; a callback from an older load sees a different count and drops its
    // result.
    int gen = loads.incrementAndGet();
    // Cleared before fetching so the previous account's repositories do not linger while loading.
    mine = List.of();
    model.removeAll();
    list.getEmptyText().setText("Loading your repositories…");
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      List<Repo> repos;
      String error = null;
      try {
        Api api = Accounts.get().api();
        // Without an API the list is simply empty. Otherwise up to the 1000 passed to `myRepos`
        // are requested.
        repos = api == null ? List.of() : api.myRepos(1000);
      } catch (IOException e) {
        repos = List.of();
        // The message is kept so the list's empty text can show it.
        error = e.getMessage();
      }
      // Effectively final copies, so the lambda below can capture them.
      List<Repo> r = repos;
      String err = error;
      ApplicationManager.getApplication().invokeLater(() -> {
        // Drops this result if another load started after this one.
        if (gen != loads.get()) return;
        mine = r;
        list.getEmptyText().setText(err == null
          ? "No repositories yet. Search, or paste owner/name."
          : "Couldn't load your repositories: " + err);
        show();
      }, modality);
    });
  }

  /** What's on the screen is the answers you have, filtered by what the box says now: the exact
      match first, then your repositories that match, then search results, keeping the selection
      where it still exists. */
  private void show() {
    // The trimmed text both filters `mine` and decides whether the first row gets auto-selected.
    String q = search.getText().trim();
    Repo selected = list.getSelectedValue();

    // Keys are lowercased full names and insertion order is kept, so the first entry for a name
    // wins. The order is pin, then own, then found. Example: with `looked` as `Acme/Tool` and
    // `mine` holding `acme/tool`, only the pinned one appears, at the top.
    Map<String, Repo> out = new LinkedHashMap<>();
    if (looked != null) out.put(looked.fullName().toLowerCase(), looked);
    for (Repo r : mine) {
      // An empty query shows all of your repositories.
      if (!q.isEmpty() && !Util.matches(r, q)) continue;
      out.putIfAbsent(r.fullName().toLowerCase(), r);
    }
    for (Repo r : found) out.putIfAbsent(r.fullName().toLowerCase(), r);
    model.replaceAll(new ArrayList<>(out.values()));

    // The selection is restored by key to the object now in the list, so it survives a redraw even
    // when that object was replaced.
    if (selected != null && out.containsKey(selected.fullName().toLowerCase()))
      list.setSelectedValue(out.get(selected.fullName().toLowerCase()), true);
    else if (!q.isEmpty() && model.getSize() > 0)
      list.setSelectedIndex(0);

    getDialogStateListener().onOkActionEnabled(list.getSelectedValue() != null);
  }

  /** If the box names a repository exactly - a pasted link or `owner/name` - that repo is asked
      for directly. Unless the box holds a link, repositories are also searched for its text. */
  private void searchServer() {
    String q = search.getText().trim();
    // One-character queries are not sent to the server, though the local filter in `show` still
    // applies.
    if (q.length() < 2) return;
    int gen = searches.incrementAndGet();
    // The server is read on the EDT, before the pooled thread starts, and is then used to parse
    // the reference.
    String server = Accounts.get().server();
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      Repo direct = null;
      List<Repo> results = List.of();
      String error = null;
      try {
        Api api = Accounts.get().api();
        // With no API this returns without posting anything, so the list keeps what it had.
        if (api == null) return;
        // A name that doesn't resolve is simply not pinned.
        String[] ref = Util.repoRef(server, q);
        if (ref != null) {
          // `Api.Failure` leaves `direct` null, so an unresolved name is not pinned.
          try { direct = api.repo(ref[0], ref[1]); } catch (Api.Failure ignored) {}
        }
        // Text containing `://` is treated as a link and only resolved, never text-searched.
        if (!q.contains("://")) results = api.search(q);
      } catch (IOException e) {
        // The message is kept so the list's empty text can show it.
        error = e.getMessage();
      }
      Repo d = direct;
      List<Repo> r = results;
      String err = error;
      ApplicationManager.getApplication().invokeLater(() -> {
        // Discarded if a newer search has started, or if the box no longer holds the text that was
        // searched.
        if (gen != searches.get() || !q.equals(search.getText().trim())) return;
        looked = d;
        found = r;
        if (err != null) list.getEmptyText().setText("Couldn't search Nornetix: " + err);
        show();
      }, modality);
    });
  }

  // VcsCloneDialogExtensionComponent

  @Override public @NotNull JComponent getView() { return root; }

  @Override public JComponent getPreferredFocusedComponent() {
    // Focus goes to the sign-in button while signed out, and to the search box otherwise.
    return Accounts.get().account() == null ? signInButton : search;
  }

  @Override public void onComponentSelected() {
    getDialogStateListener().onOkActionNameChanged("Clone");
    // OK needs both an account and a selected row.
    getDialogStateListener().onOkActionEnabled(Accounts.get().account() != null && list.getSelectedValue() != null);
  }

  @Override public @NotNull List<ValidationInfo> doValidateAll() {
    List<ValidationInfo> out = new ArrayList<>();
    // While signed out, this is the only error reported.
    if (Accounts.get().account() == null) {
      out.add(new ValidationInfo("Sign in to Nornetix first", signInButton));
      return out;
    }
    if (list.getSelectedValue() == null) out.add(new ValidationInfo("Choose a repository", list));

    // The target has to be missing or an empty directory.
    String d = directory.getText().trim();
    // The directory must be non-blank, must not be a regular file, and, if it already exists, must
    // be empty.
    if (d.isEmpty()) {
      out.add(new ValidationInfo("Choose a directory", directory.getTextField()));
    } else {
      try {
        Path p = Paths.get(d);
        if (Files.isRegularFile(p)) out.add(new ValidationInfo("There's a file with that name", directory.getTextField()));
        else if (Files.isDirectory(p)) {
          // Try-with-resources closes the directory stream, and `findAny` stops at the first
          // entry.
          try (Stream<Path> entries = Files.list(p)) {
            if (entries.findAny().isPresent())
              out.add(new ValidationInfo("That directory isn't empty", directory.getTextField()));
          }
        }
      } catch (Exception e) {
        // Covers a path `Paths.get` rejects, or a directory that cannot be listed.
        out.add(new ValidationInfo("That isn't a valid directory", directory.getTextField()));
      }
    }
    return out;
  }

  @Override public void doClone(@NotNull CheckoutProvider.Listener listener) {
    Repo r = list.getSelectedValue();
    // With no selection, this returns without notifying the listener.
    if (r == null) return;
    // Made absolute so `getParent` is not null. Example: a bare `tool` becomes `<working
    // dir>/tool`, whose parent is the working directory.
    Path dest = Paths.get(directory.getText().trim()).toAbsolutePath();
    Path parent = dest.getParent();
    try {
      // Succeeds if the parent already exists; failure aborts the clone with the cause attached.
      Files.createDirectories(parent);
    } catch (IOException e) {
      throw new IllegalStateException("Couldn't create " + parent + ": " + e.getMessage(), e);
    }
    // The refresh lets the virtual file system see a parent that was just created.
    VirtualFile parentFile = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(parent);
    if (parentFile == null) throw new IllegalStateException("Couldn't open " + parent);
    // Only the parent is created here; the folder itself is left for the clone to make.
    GitCheckoutProvider.clone(project, Git.getInstance(), listener, parentFile,
      r.cloneUrl(), dest.getFileName().toString(), parent.toString());
  }

  /**
   * Card names shared by the `root.add` calls and `cards.show`.
   */
  private static final String SIGNED_OUT = "signed-out";
  private static final String SIGNED_IN = "signed-in";
}
