/*
 * Builds and runs one modal dialog on a ChatScreen form. The dialog can be a choice list, an
 * emoticon grid, a confirmation, a checkbox prompt, a text or status entry, or a timed alert. Each
 * init method sets mode, the static promptType shared by every instance, and the commands; static
 * builders also assemble forms for other screens. Command presses arrive in onCommand, which
 * checks input, reports the result to the callback's onEntryEvent with the event type, and then
 * shows a confirmation alert or returns to the callback screen. Quick text and emoticon helpers
 * chain dialogs, passing the delete or edit target through pendingIndex and the static type into
 * follow-up confirm or text dialogs.
 */
package unnamed;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

// a dialog
public final class PromptScreen extends BaseScreen {
	/**
	 * Static, so the type set by the latest init method or command is seen by every open dialog;
	 * follow-up dialogs overwrite it, and cancel paths in onCommand restore 111 so the quick text
	 * list shown again behaves as a list.
	 */
	private static int promptType;
	/**
	 * Index of the quick text being deleted or edited, stored by onEntryEvent when the follow-up
	 * dialog opens and read back when that dialog confirms (removeQuickText or editQuickText).
	 */
	private static int pendingIndex;
	/**
	 * Subtracted from both centring paddings in buildFieldForm; it is static and no code here
	 * assigns it.
	 */
	private static int layoutOffset;
	/**
	 * Form built by initList, initChoices, initConfirm and the alert builders; the text and
	 * checkbox prompts put their screen only in current, so markDirty and onCommand's list branch
	 * rely on this being set.
	 */
	private ChatScreen form;
	private FormField textField;
	private FormField choiceField;
	private FormField shortcutChoice;
	/**
	 * Header label of the emoticon grid, rewritten by getCommands to describe the focused icon.
	 */
	private FormField listCounter;
	private FormField countField;
	private String message;
	/**
	 * Selects the onCommand branch: 0 list, 9 emoticon grid, 1 and 7 text entry, 2 confirm, 3
	 * simple form, 5 checkbox prompt, 8 alert, 10 alert that posts dataArgs.
	 */
	private int mode;
	private Command okCommand;
	private Command secondCommand;
	private Command cancelCommand;
	private Command deleteCommand;
	private Command editCommand;
	private Command selectCommand;
	private Command menuCommand;
	private Command helpCommand;
	/**
	 * When true, a completed action shows the callback screen again unless a confirmation alert is
	 * shown first.
	 */
	private boolean dismissOnAction;
	/**
	 * Preference key whose stored value seeds the dialog and receives the result instead of the
	 * callback; -1 means none.
	 */
	private short prefKey;
	private boolean requireInput;
	private boolean confirmOnAction;
	/**
	 * When true, the entered text must pass Config.isValidUser before it is accepted.
	 */
	private boolean numericInput;
	private Object[] dataArgs;
	/**
	 * Guards mode 10 so dataArgs is posted at most once, even if further commands arrive before
	 * the alert closes.
	 */
	private boolean finished;

	/**
	 * Defaults give a dismissing dialog with no confirmation alert, the shared OK command, and the
	 * shared back command as the default that onCommand treats as cancel.
	 */
	public PromptScreen(AppHost midlet, Callback callback) {
		super(midlet, callback);
		this.requireInput = false;
		this.mode = 0;
		this.dismissOnAction = true;
		this.numericInput = false;
		this.confirmOnAction = false;
		this.finished = false;
		this.okCommand = ChatScreen.okCmd;
		this.defaultCommand = ChatScreen.backCmd;
	}

	/**
	 * Choice list without the navigation flag on its items.
	 */
	private void showPrompt(final String prompt, final String[] items, final short[] cmdCodes,
                            final int selectedIndex, final boolean confirm, final int flow, final boolean dismiss, final short prefKey) {
		this.initChoices(prompt, items, cmdCodes, selectedIndex, confirm, flow, dismiss, prefKey, false);
	}

	/**
	 * Builds a nine-column grid with one icon item per loaded emoticon; each item's itemId is its
	 * index, which onCommand parses and passes to the callback as the selection index.
	 */
	public final void initList(final boolean confirm, final int type, final boolean dismissOnAction, final short prefKey) {
		// Emoticon names load on first use, since the label and the loop below index them.
		if (StringUtil.emoticonNames == null) {
			StringUtil.loadEmoticons();
		}
		// Loop counter for the icons appended below, from 0 to emoticonCount - 1.
		int n = 0;
		this.confirmOnAction = confirm;
		PromptScreen.promptType = type;
		this.mode = 9;
		this.dismissOnAction = dismissOnAction;
		this.prefKey = prefKey;
		// A stored preference replaces the current selectedIndex.
		if (this.prefKey != -1) {
			this.selectedIndex = Config.getInt(this.prefKey);
		}
		(this.form = new ChatScreen(this)).setHeaderVisible(false);
		this.form.gridColumns = 9;
		this.form.initialFocus = -1;
		// The label starts by describing the first emoticon with the "1. " prefix; getCommands
		// rewrites it as focus moves.
		this.listCounter = FormField.createLabel(this.form, new StringBuffer().append("1. ").append(StringUtil.emoticonNames[0]).append(" ").append(StringUtil.getEmoticonHint(0)).toString());
		this.form.append(this.listCounter);
		while (n < StringUtil.emoticonCount) {
			final Item item = FormField.createIconItem(this.form, 1006, null, n, StringUtil.emoticonCount, false, true, true);
			item.itemId = String.valueOf(n);
			item.style = 2;
			if (n == 0) {
				this.form.setTopItem(item);
			}
			this.form.append(item);
			++n;
		}
		this.form.addCommand(ChatScreen.selectCmd);
		this.form.setBackCommand(ChatScreen.backCmd);
		this.current = this.form;
	}

	/**
	 * Lays out the prompt label and one list item per entry, each tagged with its index, and
	 * focuses the entry at selectedIndex, or at the stored preference value when prefKey is set. A
	 * null items array leaves only the label; an empty one adds a notice and no select command.
	 */
	public final void initChoices(final String prompt, final String[] items, final short[] cmdCodes,
            final int selectedIndex, final boolean confirmOnAction, final int type,
            final boolean dismissOnAction, final short prefKey, final boolean showNav) {
		this.confirmOnAction = confirmOnAction;
		PromptScreen.promptType = type;
		this.mode = 0;
		this.dismissOnAction = dismissOnAction;
		this.selectedIndex = selectedIndex;
		this.prefKey = prefKey;
		if (this.prefKey != -1) {
			this.selectedIndex = Config.getInt(this.prefKey);
		}
		(this.form = new ChatScreen(this)).setHeaderVisible(false);
		this.form.append(FormField.createLabel(this.form, prompt));

		addListItemsFull(this.form, items, cmdCodes, this.selectedIndex, showNav);

		this.form.setBackCommand(this.defaultCommand);
		if (items != null && items.length > 0) {
			// Quick text list. deleteCommand starts the delete flow (113) and editCommand the edit
			// flow (115); selectCommand takes the normal selection path.
			if (PromptScreen.promptType == 111) {
				// The three commands are created once per instance and reused if this dialog is
				// initialised again; onCommand compares commands by identity.
				if (this.deleteCommand == null) {
					this.deleteCommand = new Command(Resources.getString(108), Command.SCREEN, 1);
					this.editCommand = new Command(Resources.getString(107), Command.SCREEN, 1);
					this.selectCommand = new Command(Resources.getString(110), Command.OK, 1);
				}
				this.form.addCommand(this.selectCommand);
				this.form.addCommand(this.editCommand);
				this.form.addCommand(this.deleteCommand);
			} else {
				this.form.setSelectCommand(ChatScreen.selectCmd);
			}
		}
		this.current = this.form;
	}

	/**
	 * Confirmation form: back becomes the shared cancel command and OK is added; onCommand's mode
	 * 2 branch reports OK with a null text and index 0.
	 */
	public final void initConfirm(final String title, final String text, final boolean confirm, final String message, final int type, final boolean dismiss) {
		this.confirmOnAction = confirm;
		PromptScreen.promptType = type;
		this.message = message;
		this.dismissOnAction = dismiss;
		this.mode = 2;
		this.defaultCommand = ChatScreen.cancelCmd;
		this.form = buildForm(title, text, this.defaultCommand, this);
		this.form.addCommand(this.okCommand = ChatScreen.okCmd);
		this.current = this.form;
	}

	/**
	 * Same as initChoicePrompt with the checkbox left unchecked.
	 */
	public final void initChoiceDefault(final String title, final String text, final boolean confirm, final String msg, final int type, final boolean dismiss, final String choice, final boolean checked) {
		this.initChoicePrompt(title, text, confirm, msg, type, dismiss, choice, checked, false);
	}

	/**
	 * Checkbox prompt: optional title, wrapped text, then one non-focusable checkbox whose state
	 * is overrideChecked. The checked flag only inserts a spacer two font lines high above the
	 * checkbox. On OK the callback gets index 1 when the checkbox reports a selected index, else
	 * 0.
	 */
	public final void initChoicePrompt(final String title, final String text, final boolean confirm,
                                       final String msg, final int type, final boolean dismiss,
                                       final String choice, final boolean checked,
                                       final boolean overrideChecked) {
		this.confirmOnAction = confirm;
		PromptScreen.promptType = type;
		this.message = msg;
		this.dismissOnAction = dismiss;
		this.mode = 5;
		this.okCommand = ChatScreen.okCmd;
		final ChatScreen chatScreen = new ChatScreen(this);
		if (!StringUtil.isEmpty(title)) {
			chatScreen.append(FormField.createLabel(chatScreen, title));
		}
		if (!StringUtil.isEmpty(text)) {
			// Text is wrapped to the content width less 4 pixels; a null result appends nothing.
			final Item[] lines = FormField.createTextLines(chatScreen, text, StringUtil.getFont(), false, -1, true, false, false, chatScreen.getContentWidth() - 4, false, false);
			if (lines != null) {
				for (int i = 0; i < lines.length; ++i) {
					chatScreen.append(lines[i]);
				}
			}
		}
		final int[] icons = { 4, 3 };
		final FormField choiceField = FormField.createChoice(chatScreen, null, 2, new String[] { choice }, icons);
		choiceField.focusable = false;
		choiceField.setSelected(0, overrideChecked);
		if (checked) {
			chatScreen.append(FormField.createSpacer(chatScreen, StringUtil.getFont().getHeight() * 2, false));
		}
		chatScreen.append(this.choiceField = choiceField);
		chatScreen.setCurrentItem(this.choiceField);
		this.current = chatScreen;
		chatScreen.addCommand(this.okCommand);
		chatScreen.setBackCommand(this.defaultCommand);
	}

	/**
	 * Same as initTextPromptFull with no underline text, so the plain text box layout is used.
	 */
	public final void initTextPrompt(final String title, final String label, final String value, final String okLabel, final int inputFlag, final int maxLen, final boolean confirmOnAction, final String message, final int type, final boolean dismissOnAction, final boolean requireInput, final String cancelLabel) {
		this.initTextPromptFull(title, label, value, okLabel, inputFlag, maxLen, confirmOnAction, message, type, dismissOnAction, requireInput, cancelLabel, "");
	}

	/**
	 * requireInput is set here because initTextCore does not touch it; onCommand then rejects an
	 * empty trimmed value.
	 */
	public final void initTextPromptFull(final String title, final String label, final String defaultValue, final String okLabel, final int inputFlags, final int maxLen, final boolean confirmOnAction, final String message, final int type, final boolean dismissOnAction, final boolean requireInput, final String cancelLabel, final String underlineText) {
		this.requireInput = requireInput;
		this.initTextCore(title, label, defaultValue, okLabel, inputFlags, maxLen, confirmOnAction, message, type, dismissOnAction, null, (short) -1, cancelLabel, underlineText);
	}

	/**
	 * Text entry dialog. The initial value is the stored string for prefKey when one exists,
	 * otherwise defaultValue, with null treated as "". It is then cut to maxLen: with maxLen 5,
	 * "abcdefg" becomes "abcde". OK reports index 0 and the optional second command reports index
	 * 1.
	 */
	private void initTextCore(final String title, final String label, final String defaultValue, final String okLabel, final int inputFlags, final int maxLen, final boolean confirmOnAction, final String message, final int type, final boolean dismissOnAction, final String secondLabel, final short prefKey, final String cancelLabel, final String underlineText) {
		this.confirmOnAction = confirmOnAction;
		PromptScreen.promptType = type;
		this.mode = 1;
		this.message = message;
		this.dismissOnAction = dismissOnAction;
		this.prefKey = prefKey;
		final String value = (defaultValue == null) ? "" : defaultValue;
		final String labelText = (label == null) ? "" : label;
		String newValue = value;
		if (this.prefKey != -1) {
			final String text = Config.getString(this.prefKey);
			if (text != null) {
				newValue = text;
			}
		}
		if (newValue.length() > maxLen) {
			newValue = newValue.substring(0, maxLen);
		}
		final ChatScreen chatScreen = new ChatScreen(this);
		chatScreen.compactLayout();
		if (!StringUtil.isEmpty(title)) {
			chatScreen.append(FormField.createLabel(chatScreen, title));
		}
		// With underline text the box also gets the emoticon command (helpCommand) and the quick
		// text command (menuCommand), and the text is shown below it as coloured wrapped lines.
		if (!StringUtil.isEmpty(underlineText)) {
			this.textField = FormField.createStyledTextBox(chatScreen, labelText, newValue, inputFlags, maxLen, (short) 0);
			chatScreen.append(this.textField);
			chatScreen.setCurrentItem(this.textField);
			this.helpCommand = chatScreen.addCommand(chatScreen.createCommand(1046));
			this.menuCommand = chatScreen.addCommand(chatScreen.createCommand(1048));
			final StringBuffer sb = new StringBuffer();
			StringUtil.appendGlyph(sb, StringUtil.COLOR_GLYPH, (short) 0);
			sb.append(StringUtil.formatChars(underlineText.toCharArray(), false));
			chatScreen.appendAll(Config.wrapText(chatScreen, sb.toString().toCharArray(), false, false, ChatScreen.textStyle), false);
		} else {
			this.textField = FormField.createTextBox(chatScreen, labelText, newValue, inputFlags, maxLen);
			chatScreen.append(this.textField);
			chatScreen.setCurrentItem(this.textField);
		}
		// An empty or null okLabel keeps the OK command already held, which the constructor sets
		// to the shared OK command.
		if (!StringUtil.isEmpty(okLabel)) {
			this.okCommand = chatScreen.createCommand(okLabel);
		}
		chatScreen.addCommand(this.okCommand);
		if (secondLabel != null) {
			this.secondCommand = chatScreen.createCommand(secondLabel);
			chatScreen.addCommand(this.secondCommand);
		}
		// The extra cancel command is handled like the default back command in onCommand.
		if (cancelLabel != null) {
			this.cancelCommand = chatScreen.createCommand(cancelLabel);
			chatScreen.addCommand(this.cancelCommand);
		}
		chatScreen.setBackCommand(this.defaultCommand);
		this.current = chatScreen;
	}

	/**
	 * Read-only form with the given command as back and default; with null there is no back
	 * command, and onCommand only reacts to a command equal to defaultCommand or the shared cancel
	 * command.
	 */
	public final void initSimple(final String title, final String body, final Command okCommand, final int type, final boolean dismissOnAction) {
		this.confirmOnAction = false;
		PromptScreen.promptType = type;
		this.mode = 3;
		this.message = null;
		this.dismissOnAction = dismissOnAction;
		if (okCommand != null) {
			this.defaultCommand = okCommand;
		} else {
			this.defaultCommand = null;
		}
		this.current = buildSimpleForm(title, body, this.defaultCommand, this);
	}

	/**
	 * Status entry in input mode 0, which gets user-name validation and, under one network check,
	 * the domain choice.
	 */
	public final void showStatus(final int type, final String title, final String value) {
		this.initStatusPrompt(type, title, Resources.getString(1024), value, 0);
	}

	/**
	 * Input mode 0 uses e-mail style input validated by Config.isValidUser and masked when
	 * Config.isNoNetwork; mode 1 accepts any text without validation. The value is cut to 64
	 * characters when the network check holds, else 50. Input is required and the dialog never
	 * dismisses itself.
	 */
	private void initStatusPrompt(final int promptType, final String title, final String hint, final String value, final int mode) {
		this.numericInput = true;
		int inputFlags = TextField.EMAILADDR;
		if (mode == 0 && Config.isNoNetwork()) {
			inputFlags |= TextField.SENSITIVE;
		}
		if (mode == 1) {
			inputFlags = TextField.ANY;
			this.numericInput = false;
		}
		this.requireInput = true;
		this.confirmOnAction = false;
		PromptScreen.promptType = promptType;
		this.mode = 7;
		// Confirmation text used if confirmOnAction is later enabled; this method sets it false.
		this.message = Resources.getString(26);
		this.dismissOnAction = false;
		this.prefKey = -1;
		final int maxLength = Config.isMsnNetwork() ? 64 : 50;
		String text = value;
		if (text == null) {
			text = "";
		} else if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}
		final ChatScreen chatScreen = new ChatScreen(this);
		chatScreen.initialFocus = -1;
		chatScreen.append(FormField.createLabel(chatScreen, title));
		this.textField = FormField.createTextBox(chatScreen, hint, text, inputFlags, maxLength);
		chatScreen.append(this.textField);
		if (Config.isNoNetwork()) {
			this.textField.setAltInput(true);
		}
		if (mode == 0 && Config.isMsnNetwork()) {
			final int[] icons = { 13, 14 };
			final String[] items = StringUtil.split(Resources.getString(59));
			this.shortcutChoice = FormField.createChoice(chatScreen, null, 1, items, icons);
			// The stored domain index is clamped to 0 when negative, so a first run selects the
			// first entry.
			int domainIndex = Config.getInt((short) 123);
			if (domainIndex < 0) {
				domainIndex = 0;
			}
			this.shortcutChoice.setSelected(domainIndex, true);
			chatScreen.append(this.shortcutChoice);
		}
		chatScreen.setCurrentItem(this.textField);
		this.current = chatScreen;
		chatScreen.addCommand(this.okCommand);
		chatScreen.addCommand(ChatScreen.cancelCmd);
		chatScreen.setBackCommand(this.defaultCommand);
		// Same hint rule as onItemChanged, applied once for the initial selection: the last entry
		// switches the hint to resource 64.
		if (mode == 0 && Config.isMsnNetwork() && this.shortcutChoice.getSelectedIndex() == this.shortcutChoice.getCount() - 1) {
			this.textField.hint = Resources.getString(64);
		}
	}

	/**
	 * Alert with unlimited text height and no extra wrap flag.
	 */
	private void initAlert(final String title, final String message, final short icon,
                           final AlertType alertType, final int timeout,
                           final Callback alertCallback) {
		this.initAlertCore(title, message, icon, alertType, timeout, alertCallback, false, false);
	}

	/**
	 * Shared alert body. An ERROR alert gets an OK command, and a timeout of -2 leaves the form
	 * without a timeout. Under the network check, error alerts also get no timeout, so they stay
	 * until OK. The callback is replaced so any command in mode 8 returns to it.
	 */
	private void initAlertCore(final String title, final String message, final short icon,
                               final AlertType alertType, final int timeout,
                               final Callback alertCallback, final boolean textWrap,
                               final boolean limitHeight) {
		this.mode = 8;
		this.form = new ChatScreen(this);
		if (title != null) {
			this.form.append(FormField.createLabel(this.form, title));
		}
		if (icon != -1) {
			this.form.append(FormField.createIcon(this.form, icon, "", true));
		}
		if (message != null) {
			// limitHeight switches to line layout limited to the form's content width, with
			// textWrap passed through.
			if (!limitHeight) {
				this.form.appendAll(FormField.createWrappedText(this.form, message, StringUtil.getFont(), false, false, -1, false, false, false), true);
			} else {
				this.form.appendAll(FormField.createTextLines(this.form, message, StringUtil.getFont(), false, -1, true, false, false, this.form.getContentWidth(), false, textWrap), true);
			}
		}
		if (alertType == AlertType.ERROR) {
			this.form.addCommand(ChatScreen.okCmd);
		}
		if (timeout != -2 && (!Config.isMsnNetwork() || alertType != AlertType.ERROR)) {
			this.form.setTimeout(timeout);
		}
		this.callback = alertCallback;
		this.current = this.form;
	}

	public final void onShow() {
	}

	/**
	 * Flags the form for redraw; requires an init method that assigns form.
	 */
	public final void markDirty() {
		this.form.dirty = true;
	}

	/**
	 * Dispatches in two passes. First the editor commands and cancel are handled for any mode.
	 * Then the mode branch handles selection, validated text, confirmation or the alert. A cancel
	 * also reaches the mode branch, where it usually returns or restores type 111. Any exception
	 * is logged and this dialog is shown again.
	 */
	public final void onCommand(final Command cmd, final Item item, final ChatScreen screen) {
		Log.debug(new StringBuffer().append("OZC_Prompt.ozCommandAction cmd: ").append(cmd.getCommandType()).append(" ").append(cmd.getLabel()).toString());
		try {
			if (cmd == this.helpCommand) {
				// The emoticon grid reports back to this dialog as type 112, so onEntryEvent
				// appends the chosen shortcode to the text field.
				final PromptScreen prompt = new PromptScreen(this.host, this);

				prompt.initList(false, 112, true, (short)-1);

				prompt.show();
			} else if (cmd == this.menuCommand) {
				final String[] items = {
						Resources.getString(37),
						Resources.getString(38),
						Resources.getString(39),
						Resources.getString(40),
						Resources.getString(41),
						Resources.getString(42),
						Resources.getString(43),
						Resources.getString(44),
						Resources.getString(45),
						Resources.getString(46)
				};
				final PromptScreen prompt = new PromptScreen(this.host, this);
				// Quick text list of type 111 with this as callback, so a chosen entry is appended
				// to the text field.
				prompt.showPrompt(Resources.getString(1048), items, null, 0, false, 111, true, (short) - 1);
				// Remembered so lists rebuilt after an edit or delete report to this text prompt
				// rather than to the list that spawned them.
				Cache.activeCallback = this;
				prompt.markDirty();
				prompt.show();
			} else if (cmd == this.defaultCommand || cmd == this.cancelCommand || cmd == ChatScreen.cancelCmd) {
				// Type 1 receives the pressed command's label on cancel; every other type receives
				// null. In both cases the final flag is false.
				if (PromptScreen.promptType == 1) {
					this.callback.onEntryEvent(cmd.getLabel(), 0, PromptScreen.promptType, false);
				} else {
					this.callback.onEntryEvent(null, 0, PromptScreen.promptType, false);
				}
				if (this.dismissOnAction) {
					this.callback.show();
				}
			}
			if (this.mode == 0 || this.mode == 9) {
				// Only selection, delete, edit or item commands act on a list; anything else,
				// including a cancel handled above, stops here.
				if (cmd != List.SELECT_COMMAND && cmd != ChatScreen.selectCmd && cmd != this.deleteCommand && cmd != this.selectCommand && cmd != this.editCommand && cmd != this.itemCommand) {
					return;
				}
				final FormField selectedField = (FormField) this.form.selectedItem;
				final String selection = selectedField.getText();
				// itemId holds the index string set when the item was built, e.g. "3" for the
				// fourth entry.
				final int selectedIndex = Integer.parseInt(selectedField.itemId);
				if (cmd == this.deleteCommand) {
					// Delete and edit go to this dialog's own onEntryEvent, which opens the
					// confirm (type 114) or edit (type 115) follow-up.
					PromptScreen.promptType = 113;
					this.onEntryEvent(selection, selectedIndex, PromptScreen.promptType, true);
					return;
				}
				if (cmd == this.editCommand) {
					PromptScreen.promptType = 115;
					this.onEntryEvent(selection, selectedIndex, PromptScreen.promptType, true);
					return;
				}
				// With a preference key the choice is only stored and the callback is not told.
				if (this.prefKey != -1) {
					Config.setInt(this.prefKey, selectedIndex);
				} else {
					this.callback.onEntryEvent(selection, selectedIndex, PromptScreen.promptType, true);
				}
				if (this.confirmOnAction) {
					PromptScreen.showAlert(selection, AlertType.CONFIRMATION, this.callback);
					return;
				}
				// Types 117, 113 and 118 stay on this list after a selection instead of returning
				// to the callback.
				if (this.dismissOnAction && PromptScreen.promptType != 117 && PromptScreen.promptType != 113 && PromptScreen.promptType != 118) {
					this.callback.show();
					return;
				}
			} else {
				if (this.mode == 1 || this.mode == 4 || this.mode == 7) {
					if (cmd != this.okCommand && cmd != this.secondCommand) {
						// A cancelled quick text edit gives the list shown again its type back.
						if (PromptScreen.promptType == 115) {
							PromptScreen.promptType = 111;
						}
						return;
					}
					// Input is trimmed before every check and before it is reported or stored.
					String value = this.textField.getText().trim();
					final int length = value.length();
					final int maxLen = this.textField.maxLength;
					if (this.numericInput && !Config.isValidUser(value)) {
						PromptScreen.showAlert(Resources.getString(1011), AlertType.ERROR, this);
						return;
					}
					// An over-length value is rejected silently; only an empty value shows the
					// error alert, whose callback is this dialog so it returns here.
					if (length > maxLen || (this.requireInput && value.length() == 0)) {
						if (StringUtil.isEmpty(value)) {
							PromptScreen.showAlertWith(null, "Textbox is empty", AlertType.ERROR, -2, this);
						}
						return;
					}
					if (this.prefKey != -1) {
						if (this.prefKey == 103 && !value.toLowerCase().startsWith("http://")) {
							value = new StringBuffer().append("http://").append(value).toString();
						}
						Config.setString(this.prefKey, value);
					} else if (cmd == this.okCommand) {
						// Finishing a quick text edit: the entry at pendingIndex is rewritten and
						// the list callback receives type 116, which rebuilds and shows the list.
						// Returning here skips the dismiss step because the new list is shown
						// instead.
						if (PromptScreen.promptType == 115) {
							PromptScreen.promptType = 116;
							Config.editQuickText(PromptScreen.pendingIndex, value);
							this.callback.onEntryEvent(value, 0, PromptScreen.promptType, true);
							return;
						}
						if (this.shortcutChoice != null) {
							// With the domain choice present, the selection index is the chosen
							// domain entry instead of 0.
							this.callback.onEntryEvent(value, this.shortcutChoice.getSelectedIndex(), PromptScreen.promptType, true);
						} else {
							this.callback.onEntryEvent(value, 0, PromptScreen.promptType, true);
						}
					} else {
						// The second command reports index 1.
						this.callback.onEntryEvent(value, 1, PromptScreen.promptType, true);
					}
					if (this.confirmOnAction) {
						PromptScreen.showAlert(this.message, AlertType.CONFIRMATION, this.callback);
						return;
					}
					if (this.dismissOnAction) {
						this.callback.show();
						return;
					}
				} else if (this.mode == 2) {
					if (cmd == this.okCommand || cmd == List.SELECT_COMMAND) {
						// Confirming a delete turns type 113 into 114; for 111 and 114 the
						// callback's onEntryEvent opens the next screen itself, so no alert or
						// dismiss follows.
						if (PromptScreen.promptType == 113) {
							PromptScreen.promptType = 114;
						}
						this.callback.onEntryEvent(null, 0, PromptScreen.promptType, true);
						if (PromptScreen.promptType == 111 || PromptScreen.promptType == 114) {
							return;
						}
						if (this.confirmOnAction) {
							PromptScreen.showAlert(this.message, AlertType.CONFIRMATION, this.callback);
							return;
						}
						if (this.dismissOnAction) {
							this.callback.show();
							return;
						}
					} else if (cmd == ChatScreen.cancelCmd && PromptScreen.promptType == 114) {
						PromptScreen.promptType = 111;
					}
				} else if (this.mode == 5) {
					if (cmd == this.okCommand) {
						int k = 0;
						if (this.choiceField.getSelectedIndex() >= 0) {
							k = 1;
						}
						this.callback.onEntryEvent(null, k, PromptScreen.promptType, true);
						if (this.confirmOnAction) {
							PromptScreen.showAlert(this.message, AlertType.CONFIRMATION, this.callback);
							return;
						}
						if (this.dismissOnAction) {
							this.callback.show();
							return;
						}
					}
				} else if (this.mode == 11) {
					if (cmd == this.okCommand) {
						final int index = this.countField.getSelectedIndex();
						this.callback.onEntryEvent(null, index, PromptScreen.promptType, true);
						return;
					}
					if (cmd != this.defaultCommand && cmd != ChatScreen.cancelCmd) {
						return;
					}
					this.callback.onEntryEvent(null, 0, PromptScreen.promptType, false);
				} else {
					if (this.mode == 8) {
						this.callback.show();
						return;
					}
					// Alerts built with dataArgs post them once on the event queue and close at
					// once through a zero timeout.
					if (this.mode == 10 && !this.finished) {
						this.finished = true;
						this.form.setTimeout(0);
						App.eventQueue.post(this.dataArgs);
					}
				}
			}
		} catch (final Throwable t) {
			Log.error("Prompt::commandAction", t);
			this.show();
		}
	}

	/**
	 * Choosing the last domain entry switches the text field hint to resource 64; any other entry
	 * restores resource 1024.
	 */
	public final void onItemChanged(final Item item) {
		if (item == this.shortcutChoice) {
			if (this.shortcutChoice.getSelectedIndex() == this.shortcutChoice.getCount() - 1) {
				this.textField.hint = Resources.getString(64);
			} else {
				this.textField.hint = Resources.getString(1024);
			}
		}
	}

	/**
	 * In the emoticon grid, focusing an icon rewrites the header label before the normal commands
	 * are returned. Indices 0 to 9 get the prefix (index + 1) % 10 followed by ". ", so index 0
	 * shows "1. " and index 9 shows "0. "; from index 10 on there is no prefix.
	 */
	public final Command[] getCommands(final Item item, final ChatScreen screen) {
		if (this.mode == 9) {
			if (item != null && item.kind == FormField.ICON) {
				final int index = Integer.parseInt(item.itemId);
				String text = "";
				if (index < 10) {
					text = new StringBuffer().append(text).append((index + 1) % 10).append(". ").toString();
				}
				this.listCounter.setLabel(new StringBuffer().append(text).append(StringUtil.emoticonNames[index]).append(" ").append(StringUtil.getEmoticonHint(index)).toString());
				final Displayable view = Storage.getActiveView();
				if (view != null) {
					view.refresh();
				}
			}
		}
		return super.getCommands(item, screen);
	}

	/**
	 * Title label, wrapped body and optional back command; a null body adds no lines.
	 */
	private static ChatScreen buildForm(final String title, final String body, final Command command, final ScreenListener screenListener) {
		final ChatScreen chatScreen = new ChatScreen(screenListener);
		final FormField titleField = FormField.createLabel(chatScreen, title);
		chatScreen.append(titleField);
		final Item[] bodyLines = FormField.createWrappedText(chatScreen, body, StringUtil.getFont(), false, true, -1, false, false, false);
		if (bodyLines != null) {
			chatScreen.appendAll(bodyLines, true);
		}
		if (command != null) {
			chatScreen.setBackCommand(command);
		}
		return chatScreen;
	}

	/**
	 * Wraps buildFieldForm with titleBold false, which always selects the icon layout.
	 */
	public static ChatScreen buildSimpleForm(final String title, final String body, final Command command, final ScreenListener screenListener) {
		final ChatScreen chatScreen = new ChatScreen(screenListener);
		buildFieldForm(chatScreen, title, body, false, command);
		return chatScreen;
	}

	/**
	 * Builds a form that vertically centres either a multi-line details field or a progress icon
	 * with an optional caption. Returns the progress field, the details field (null in the icon
	 * layout) and a measuring row that is never appended.
	 */
	public static FormField[] buildFieldForm(final ChatScreen chatScreen, final String title,
                                             final String body, final boolean titleBold,
                                             final Command command) {
		final FormField rowHolder = FormField.createIconLabel(chatScreen, (short)0, "");
		// Height already used before the centred block: a measuring icon row, the header and one
		// spacing unit, plus the title added next.
		int totalHeight = rowHolder.getHeight() + ((FormField)chatScreen.header).getHeight() + ChatScreen.getSpacing(ChatScreen.spacingUnit);
		final FormField titleField = FormField.createLabel(chatScreen, title);
		totalHeight += titleField.getHeight();
		chatScreen.append(titleField);
		// Stored value 0 maps to table index 0, -1 to 1, 1 to 2 and 2 to 3.
		int networkIndex = Config.getInt((short)106);
		if (networkIndex == 0) {
			networkIndex += 0;
		} else if (networkIndex == -1) {
			networkIndex += 2;
		} else if (networkIndex == 1) {
			networkIndex += 1;
		} else if (networkIndex == 2) {
			networkIndex += 1;
		}
		final int networkFlags = Config.networkParams[networkIndex];
		final int networkTimeout = Config.networkTimings[networkIndex];
		// Only the low 16 bits of each table entry are used.
		final int flags = networkFlags & 0xFFFF;
		final int timeout = networkTimeout & 0xFFFF;
		// The first network check gives stage 2 with the failed flag set, the second gives stage
		// 1, and otherwise both are 0.
		final int loginStage = Config.isYahooNetwork() ? 2 : (Config.isAimNetwork() ? 1 : 0);
		final boolean failedLogin = Config.isYahooNetwork();
		final FormField progressField = FormField.createProgress(chatScreen, 1007, flags, failedLogin ? 1 : 0, loginStage, timeout, false);
		final Image icon = StringUtil.getImage(1007);
		final Font font = StringUtil.getFont();
		int detailsTopPadding = 0;
		int detailsBottomPadding = 0;
		FormField detailsField = null;
		final int maxWidth = Storage.getWidth() - 4;

		// either a vertically centred details text, or a centred progress icon with an optional caption
		if (Config.getInt((short)28) == 1 && titleBold && !StringUtil.isEmpty(body)) {
			detailsField = FormField.createMultiline(chatScreen, body);
			final int footerHeight = detailsField.lines.length * (font.getHeight() + 4);
			// Equal top and bottom padding centre the details: with screen height 320, used height
			// 80 and three lines of a 16-pixel font (60 pixels), each padding is (320 - 80 - 60) /
			// 2 = 90.
			detailsTopPadding = (Storage.getHeight() - totalHeight - footerHeight) / 2 - PromptScreen.layoutOffset;
			detailsBottomPadding = detailsTopPadding;
			chatScreen.append(FormField.createSpacer(chatScreen, detailsTopPadding, false));
			chatScreen.append(detailsField);
			chatScreen.append(FormField.createSpacer(chatScreen, detailsBottomPadding, false));
		} else {
			chatScreen.compactLayout();
			// Same centring for the icon: with screen height 320, used height 80 and a 40-pixel
			// icon, each padding is 100, and the spacer below the icon is 2 pixels shorter.
			final int available = Storage.getHeight() - totalHeight - icon.getHeight();
			detailsTopPadding = available / 2 - PromptScreen.layoutOffset;
			detailsBottomPadding = detailsTopPadding;
			chatScreen.append(FormField.createSpacer(chatScreen, detailsTopPadding, false));
			chatScreen.append(progressField);
			chatScreen.append(FormField.createSpacer(chatScreen, detailsTopPadding - 2, false));
			if (!StringUtil.isEmpty(body)) {
				final StringBuffer borderBuffer = new StringBuffer();
				StringUtil.appendGlyph(borderBuffer, StringUtil.COLOR_GLYPH, (short)0);
				borderBuffer.append(StringUtil.formatChars(body.toCharArray(), false));
				chatScreen.appendAll(
						Config.wrapText(chatScreen, borderBuffer.toString().toCharArray(), false, false, ChatScreen.textStyle),
						false
				);
			}
		}
		if (command != null) {
			chatScreen.setBackCommand(command);
		}
		final FormField[] fields = new FormField[3];
		fields[0] = progressField;
		fields[1] = detailsField;
		fields[2] = rowHolder;
		return fields;
	}

		/**
		 * Form with an optional title, an optional coloured wrapped body, one added command and a
		 * separate back command.
		 */
		public static ChatScreen buildDualCommand(final String title, final String body, final Command leftCommand, final Command rightCommand, final ScreenListener screenListener) {
		final ChatScreen chatScreen = new ChatScreen(screenListener);
		if (!StringUtil.isEmpty(title)) {
			chatScreen.append(FormField.createLabel(chatScreen, title));
		}
		if (body != null) {
			final StringBuffer sb = new StringBuffer();
			StringUtil.appendGlyph(sb, StringUtil.COLOR_GLYPH, (short) 0);
			sb.append(StringUtil.formatChars(body.toCharArray(), false));
			chatScreen.appendAll(Config.wrapText(chatScreen, sb.toString().toCharArray(), false, false, ChatScreen.textStyle), false);
		}
		chatScreen.addCommand(leftCommand);
		chatScreen.setBackCommand(rightCommand);
		return chatScreen;
	}

	/**
	 * Builds the same e-mail style field as initStatusPrompt's mode 0: masked under
	 * Config.isNoNetwork, cut to 64 or 50 characters by the network check, and with its text
	 * normalised.
	 */
	public static Item createNumberField(final ChatScreen chatScreen, final String hint, final String value) {
		int inputFlags = TextField.EMAILADDR;
		if (Config.isNoNetwork()) {
			inputFlags |= TextField.SENSITIVE;
		}
		final int maxLength = Config.isMsnNetwork() ? 64 : 50;
		String text = value;
		if (text == null) {
			text = "";
		} else if (text.length() > maxLength) {
			text = text.substring(0, maxLength);
		}
		return FormField.createTextBox(chatScreen, hint, StringUtil.normalizeText(text), inputFlags, maxLength);
	}

	/**
	 * Returns null unless the network check holds. An empty value selects the stored domain index,
	 * clamped to 0 when negative, and resets focusState. A value is matched against each entry;
	 * when none matches, the last entry is selected.
	 */
	public static Item createChoiceField(final ChatScreen chatScreen, final String value) {
		if (Config.isMsnNetwork()) {
			final String[] items = StringUtil.split(Resources.getString(59));
			final FormField field = FormField.createChoice(chatScreen, null, 1, items, new int[] { 13, 14 });
			if (StringUtil.isEmpty(value)) {
				int domainIndex = Config.getInt((short)123);
				if (domainIndex < 0) {
					domainIndex = 0;
				}
				field.setSelected(domainIndex, true);
				field.focusState = 0;
			} else {
				boolean found = false;
				for (int i = 0; i < items.length; ++i) {
					if (items[i].equals(value)) {
						field.setSelected(i, true);
						found = true;
					}
				}
				if (!found) {
					field.setSelected(items.length - 1, true);
				}
			}
			return field;
		}
		return null;
	}

	/**
	 * Passes compact true, so padding and the gap are kept.
	 */
	public static ChatScreen buildFormNoGap(final String title, final String body, final Command command, final ScreenListener screenListener) {
		return buildFormCore(title, body, command, screenListener, true);
	}

	/**
	 * The command is added as a normal command, not as back, and a null body adds no lines.
	 */
	private static ChatScreen buildFormCore(final String title, final String body, final Command command, final ScreenListener screenListener, final boolean compact) {
		final ChatScreen chatScreen = new ChatScreen(screenListener);
		final FormField titleField = FormField.createLabel(chatScreen, title);
		chatScreen.append(titleField);
		if (!compact) {
			chatScreen.removePadding();
		}
		if (!compact) {
			chatScreen.gapEnabled = false;
		}
		if (body != null) {
			final Item[] bodyLines = FormField.createWrappedText(chatScreen, body, StringUtil.getFont(), false, true, -1, false, false, false);
			chatScreen.appendAll(bodyLines, true);
		}
		chatScreen.addCommand(command);
		return chatScreen;
	}

	/**
	 * List form without command codes, with the first entry focused.
	 */
	public static ChatScreen buildListForm(final String title, final String[] items, final Command command, final ScreenListener screenListener) {
		return buildListFormFull(title, items, null, command, screenListener);
	}

	private static ChatScreen buildListFormFull(final String title, final String[] items, final short[] codes, final Command command, final ScreenListener screenListener) {
		final ChatScreen chatScreen = new ChatScreen(screenListener);
		final FormField titleField = FormField.createLabel(chatScreen, title);
		chatScreen.append(titleField);
		addListItems(chatScreen, items, codes, 0);
		chatScreen.setBackCommand(command);
		return chatScreen;
	}

	private static void addListItems(final ChatScreen form, final String[] items, final short[] cmdCodes, final int selectedIndex) {
		addListItemsFull(form, items, cmdCodes, selectedIndex, false);
	}

	/**
	 * A null array adds nothing and an empty one adds a notice instead of items. When cmdCodes is
	 * given it must have an entry for each item. Each item's itemId is its index as a string,
	 * which onCommand parses. Only the item whose index equals selectedIndex is focused, so -1
	 * focuses none.
	 */
	private static void addListItemsFull(final ChatScreen form, final String[] items,
            final short[] cmdCodes, final int selectedIndex, final boolean showNav) {
		if (items == null) {
			return;
		}
		if (items.length == 0) {
			final FormField notice = FormField.createNotice(form, Resources.getString(35), true, (short)1);
			form.append(notice);
			return;
		}
		Item itemField = null;
		for (int i = 0; i < items.length; ++i) {
			if (cmdCodes != null) {
				itemField = FormField.createCodedListItem(form, items[i], cmdCodes[i]);
			} else {
				itemField = FormField.createListItem(form, items[i], showNav);
			}
			itemField.itemId = String.valueOf(i);
			form.append(itemField);
			if (selectedIndex == i) {
				form.setCurrentItem(itemField);
			}
		}
	}

	/**
	 * Truncates text to fit the given width minus the reserved space, using the default font.
	 */
	public static String truncateText(final String text, final int width, final int reserve) {
		final Font font = StringUtil.getFont();
		return ChatScreen.truncate(font, text, width - reserve);
	}

	private static String truncateTextFont(final String text, final int width, final int reserve, final Font font) {
		return ChatScreen.truncate(font, text, width - reserve);
	}

	/**
	 * Formats the resource for key with %1 replaced by text, truncated so the result fits the width.
	 */
	public static String formatTruncated(final int key, final String text, final int width, final Font font) {
		// The reserve is the template's width without its "%1" marker, so the substituted text
		// gets whatever width the rest of the template leaves.
		final String truncated = truncateTextFont(text, width, font.stringWidth(Resources.getString(key)) - font.stringWidth("%1"), font);
		return Resources.format(key, new String[] { truncated });
	}

	/**
	 * Handles results that come back to this dialog. Type 112 appends an emoticon shortcode and
	 * 111 appends the chosen quick text to the text field. Types 115 and 113 open the edit or
	 * delete follow-up, while 116 and 114 rebuild the quick text list for Cache.activeCallback.
	 * Results with prompted false are ignored.
	 */
	public final void onEntryEvent(final String selectionText, final int selectionIndex, final int eventType, final boolean prompted) {
		if (eventType == 112 && prompted) {
			String text = null;
			// Grid index 0 maps to the first shortcode; index n from 1 maps through
			// emoticonOrder[n - 1].
			if (selectionIndex == 0) {
				text = new StringBuffer().append(" ").append(StringUtil.emoticonShortcodes[0]).toString();
			} else if (selectionIndex - 1 < StringUtil.emoticonOrder.length) {
				try {
					text = new StringBuffer().append(" ").append(StringUtil.emoticonShortcodes[StringUtil.emoticonOrder[selectionIndex - 1]]).toString();
				} catch (final ArrayIndexOutOfBoundsException ex) {
					Log.error("Failed adding emoticon shortcode to text entry", ex);
				}
			}
			this.textField.setText(new StringBuffer().append(this.textField.getText()).append(text).toString());
			return;
		}
		if (eventType == 111 && prompted) {
			this.textField.setText(new StringBuffer().append(this.textField.getText()).append(selectionText).toString());
			return;
		}
		if (eventType == 115 && prompted) {
			final PromptScreen prompt = new PromptScreen(this.host, this);
			PromptScreen.pendingIndex = selectionIndex;
			// The edit dialog is type 115 with a 50-character limit, required input and an extra
			// cancel command; its OK path in onCommand writes the entry back.
			prompt.initTextPrompt(Resources.getString(1049), null, selectionText, Resources.getString(28), 0, 50, false, null, 115, true, true, Resources.getString(24));
			prompt.show();
		} else if (eventType == 116 && prompted) {
			final String[] items = Config.getQuickTexts();
			final PromptScreen prompt = new PromptScreen(this.host, Cache.activeCallback);
			prompt.initChoices(Resources.getString(1048), items, null, 0, false, 111, true, (short) - 1, true);
			prompt.markDirty();
			prompt.show();
		} else if (eventType == 113 && prompted) {
			PromptScreen.pendingIndex = selectionIndex;
			final PromptScreen prompt = new PromptScreen(this.host, this);
			// The confirmation is created directly as type 114, so its OK reaches the 114 branch
			// below through this dialog as callback.
			prompt.initConfirm(null, Resources.format(1100, new String[] { selectionText }), false, null, 114, true);
			prompt.show();
		} else if (eventType == 114 && prompted) {
			// After a successful removal the rebuilt list is shown only once the confirmation
			// alert is dismissed, because that list is the alert's callback.
			if (Config.removeQuickText(PromptScreen.pendingIndex)) {
				final String[] items = Config.getQuickTexts();
				final PromptScreen prompt = new PromptScreen(this.host, Cache.activeCallback);
				prompt.initChoices(Resources.getString(1048), items, null, 0, false, 111, true, (short) - 1, true);
				prompt.markDirty();
				PromptScreen.showAlert(Resources.getString(1077), AlertType.CONFIRMATION, prompt);
			} else {
				PromptScreen.showAlert(Resources.getString(62), AlertType.CONFIRMATION, this);
			}
		}
	}

	public final boolean isEditable() {
		return false;
	}

	/**
	 * Timed alert that closes after 1500 ms, queued on the event queue rather than shown directly.
	 */
	public static void showAlert(final String text, final AlertType alertType, final Callback callback) {
		PromptScreen.showAlertWith(null, text, alertType, 1500, callback);
	}

	/**
	 * Like showAlert but with the line layout limited to the form width and the wrap flag passed
	 * through.
	 */
	public static void showAlertSticky(final String text, final AlertType alertType, final Callback callback, final boolean textWrap) {
		final PromptScreen alert = new PromptScreen(AppHost.instance, callback);
		alert.initAlertCore(null, text, (short)-1, alertType, 1500, callback, textWrap, true);
		App.eventQueue.post(alert.getShowEvent());
	}

	public static void showAlertWith(final String title, final String message, final AlertType alertType, final int alertTimeMs, final Callback callback) {
		final PromptScreen alert = new PromptScreen(AppHost.instance, callback);
		alert.initAlert(title, message, (short) - 1, alertType, alertTimeMs, callback);
		App.eventQueue.post(alert.getShowEvent());
	}

	/**
	 * Alert that posts dataArgs on its first command; it is queued through App.createAlertEvent
	 * instead of the plain show event.
	 */
	public static void showAlertData(final String title, final String message, final AlertType alertType, final int alertTimeMs, final Callback callback, final Object[] dataArgs) {
		final PromptScreen alert = new PromptScreen(AppHost.instance, callback);
		alert.initAlert(title, message, (short) - 1, alertType, alertTimeMs, callback);
		alert.mode = 10;
		alert.dataArgs = dataArgs;
		alert.finished = false;
		App.eventQueue.post(App.createAlertEvent(alert));
	}

	/**
	 * Builds the alert without showing or queueing it; the caller shows the returned dialog.
	 */
	public static Callback createAlert(final String title, final String message, final AlertType alertType, final int alertTimeMs, final Callback callback) {
		final PromptScreen alert = new PromptScreen(AppHost.instance, callback);
		alert.initAlert(title, message, (short) - 1, alertType, alertTimeMs, callback);
		return alert;
	}

	/**
	 * As createAlert, but the returned alert posts dataArgs once on its first command.
	 */
	public static Callback createAlertData(final String title, final String message, final AlertType alertType, final int alertTimeMs, final Callback callback, final Object[] dataArgs) {
		final PromptScreen alert = new PromptScreen(AppHost.instance, callback);
		alert.initAlert(title, message, (short) - 1, alertType, alertTimeMs, callback);
		alert.mode = 10;
		alert.dataArgs = dataArgs;
		alert.finished = false;
		return alert;
	}

}
