/*
 * Turns the active customization settings, the current account and DeviceCapabilities answers into
 * ScreenBuilder descriptions, one public create method per screen. Most methods start from
 * createScreen, which applies the catalog's title and options and the global colors and clears the
 * secure flag. Text screens start from createTextScreen, and screens with a server banner start
 * from createBannerScreen. Each method then sets a fixed screen id, appends input fields, list
 * entries and text in a set order, and finally adds the buttons. Shared helpers supply the
 * repeated parts: action buttons, password creation fields, result items and the login message. No
 * state is kept between calls; list-entry ids are derived from positions plus per-screen offsets.
 */
package com.cyvevex.dp4mobile.common.models.screens;

import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.FeatureFlags;
import com.cyvevex.dp4mobile.common.managers.InstanceManager;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationContext;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationListScreen;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationScreen;
import com.cyvevex.dp4mobile.common.models.customization.activation.ActivationStep;
import com.cyvevex.dp4mobile.common.models.customization.activation.LoyaltyProgramScreen;
import com.cyvevex.dp4mobile.common.models.customization.activation.MultiDeviceActivationScreen;
import com.cyvevex.dp4mobile.common.models.customization.activation.SignatureRequest;
import com.cyvevex.dp4mobile.common.models.customization.items.ActionItem;
import com.cyvevex.dp4mobile.common.models.customization.items.Domain;
import com.cyvevex.dp4mobile.common.models.customization.items.InfoItem;
import com.cyvevex.dp4mobile.common.models.customization.items.Separator;
import com.cyvevex.dp4mobile.common.models.customization.menu.AboutItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ActivationKeyItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ActiveTransaction;
import com.cyvevex.dp4mobile.common.models.customization.menu.AddInstanceItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.CancelActivationItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ChangeUserItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.DiagnosticsItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.InstancesItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.MainMenu;
import com.cyvevex.dp4mobile.common.models.customization.menu.MainMenuShortcutItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ProceedActivationItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.ProviderInfoItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.RemoveUsersItem;
import com.cyvevex.dp4mobile.common.models.customization.menu.SettingsItem;
import com.cyvevex.dp4mobile.common.models.customization.style.ScreenStyle;
import com.cyvevex.dp4mobile.common.models.customization.text.ElementStyle;
import com.cyvevex.dp4mobile.common.models.customization.text.InputLabel;
import com.cyvevex.dp4mobile.common.models.customization.text.MenuItemText;
import com.cyvevex.dp4mobile.common.models.customization.text.MessageCatalog;
import com.cyvevex.dp4mobile.common.models.customization.text.TextElement;
import com.cyvevex.dp4mobile.common.models.style.text.TextStyle;
import com.cyvevex.dp4mobile.common.models.customization.timestamp.TimestampScreen;
import com.cyvevex.dp4mobile.common.models.profile.transactions.DataFieldDefinition;
import com.cyvevex.dp4mobile.common.models.settings.actions.DeviceAction;
import com.cyvevex.dp4mobile.common.models.settings.actions.ActionSettings;
import com.cyvevex.dp4mobile.common.models.customization.transactions.OutputSettings;
import com.cyvevex.dp4mobile.common.models.settings.actions.TransactionAction;
import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.registry.RegisteredDevice;
import com.cyvevex.dp4mobile.common.models.screens.items.ActionButton;
import com.cyvevex.dp4mobile.common.models.screens.items.ActionPair;
import com.cyvevex.dp4mobile.common.models.screens.items.SeparatorItem;
import com.cyvevex.dp4mobile.common.models.screens.items.FieldItem;
import com.cyvevex.dp4mobile.common.models.screens.items.InputField;
import com.cyvevex.dp4mobile.common.models.screens.items.ListItem;
import com.cyvevex.dp4mobile.common.models.screens.items.DateTimeItem;
import com.cyvevex.dp4mobile.common.models.screens.items.TextItem;
import com.cyvevex.dp4mobile.common.models.screens.items.SectionItem;
import com.cyvevex.dp4mobile.common.models.screens.items.TextPair;
import com.cyvevex.dp4mobile.common.models.screens.items.TimerItem;
import com.cyvevex.dp4mobile.common.models.screens.items.EulaContent;
import com.cyvevex.dp4mobile.common.models.tds.TdsField;
import com.cyvevex.dp4mobile.common.models.transactions.TransactionItem;
import com.cyvevex.dp4mobile.common.utils.DataFieldUtils;
import com.cyvevex.dp4mobile.common.utils.PlaceholderUtils;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import sdk.core.display.banner.ScreenContent;
import sdk.core.display.values.DisplayText;
import sdk.core.display.values.KeyValue;
import sdk.core.otp.generation.model.CryptoApplications;
import core.mobile.auth.response.model.ServerResponse;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * A final class with only static methods and no fields. Each call builds and returns a new
 * ScreenBuilder, so a result depends only on the arguments and on the global settings, account and
 * capabilities read at call time.
 */
public final class ScreenFactory {

	//
	// Public methods
	//

	// Instances screen
	public static ScreenBuilder createInstancesScreen() {
		// One ActionSettings object drives the whole screen: createScreen takes its title and
		// options, the loop reads its items, and the button labels come from it by key.
		ActionSettings instanceScreen = CustomizationManager.getActiveSettings().getActions();
		ScreenBuilder builder = createScreen(instanceScreen);
		builder.setScreenId(1);
		
		// Populate the builder.
		List<Object> items = instanceScreen.getItems();
		// The index i is the position in the customization list and feeds the item ids below, so
		// hidden or skipped entries still consume an id. separatorIndex only counts separators,
		// starting at 1, to give each separator a distinct text id.
		for (int i = 0, separatorIndex = 1; i < items.size(); ++i) {
			Object item = items.get(i);

			// A transaction is listed only when DeviceCapabilities accepts it and its mode is 0 or
			// 2; any other mode drops it with no placeholder. Its id is its list position plus
			// 100, so a transaction at index 3 gets 103.
			if (item instanceof Transaction) { // Transaction.
				Transaction transaction = (Transaction) item;
				if (DeviceCapabilities.isResponseActionAvailable(transaction)) {
					if (transaction.getMode() == 2
							|| transaction.getMode() == 0) {
						MenuItemText transactionItem = transaction.getMenuItem();
						builder.addItem(new ListItem(
								transactionItem,
								i + 100));
					}
				}
			} else if (item instanceof TransactionAction) { // TDS.
				TransactionAction transactionAction = (TransactionAction) item;
				if (DeviceCapabilities.isTransactionActionAvailable(transactionAction)) {
					// Every available TDS action uses the fixed id 8, whatever its position i.
					builder.addItem(new ListItem(transactionAction.getMenuItem(), 8));
				}
			} else if (item instanceof DeviceAction && DeviceCapabilities.isDeviceActionAvailable()) {
				// The availability test is part of the else-if condition, so an unavailable
				// DeviceAction is not stopped here and is still tested against the later branches.
				// Available ones get i + 500, so index 4 gives 504.
				DeviceAction dataRequest = (DeviceAction) item;
				builder.addItem(new ListItem(dataRequest.getMenuItem(), i + 500));
			} else if (item instanceof Domain) { // Domain.
				// Domain entries become SeparatorItem headers. They do not advance separatorIndex;
				// only the plain Separator branch below does.
				builder.addItem(new SeparatorItem((Domain) item));
			} else if (item instanceof Separator) { // Separator.
				// The post-increment uses the current count before advancing it: the first
				// Separator gets the text id text_separator_1, and the next one text_separator_2.
				builder.addItem(new TextItem("text_separator_" + separatorIndex++, ((Separator) item).getText()));
			} else if (item instanceof InfoItem) { // Extra item.
				// Extra information entries take i + 600, so an InfoItem at index 5 gets 605. The
				// three offsets 100, 500 and 600 keep these kinds in separate ranges for lists of
				// up to 100 entries.
				builder.addItem(new ListItem(
						((InfoItem) item).getMenuItem(),
						i + 600));
			}
		}

		// "Main menu" menu item.
		if (DeviceCapabilities.isMainMenuShortcutEnabled()) {
			// The shortcut is appended after all configured entries with the fixed id 9, the true
			// flag and the main menu's own shortcut icon. The same item is built in
			// createTransactionScreen and createTransactionResultScreen.
			MainMenu mainMenuInfo = CustomizationManager.getActiveSettings().getMainMenu();
			MenuItemText instanceHomeItem = mainMenuInfo.getMenuItem();
			builder.addItem(new ListItem(
					instanceHomeItem,
					9,
					true,
					mainMenuInfo.getShortcutIcon()));
		}

		// Add the action buttons.
		if (DeviceCapabilities.canAddInstance() && !DeviceCapabilities.hasPendingActivation()
				&& !CustomizationManager.getActiveSettings().getInstanceListScreen().isAddInstanceHidden()) {
			// Display Add button
			builder.setAddButtonVisible(true);
		}

		// The left operand reduces to !isMainMenuEnabled() && !hasPendingActivation(), because
		// whenever its first part holds, the inner isMainMenuEnabled() is false. Exit therefore
		// shows when there is neither a main menu nor a pending activation, or when canGoBack is
		// false. With the main menu enabled and canGoBack true, the button is Back.
		if (!DeviceCapabilities.isMainMenuEnabled()
				&& (DeviceCapabilities.isMainMenuEnabled() || !DeviceCapabilities.hasPendingActivation())
				|| !DeviceCapabilities.canGoBack()) {
			builder.addButton(new ActionButton(instanceScreen.getButtonLabel("Exit"), 0, true));
		} else {
			builder.addButton(new ActionButton(instanceScreen.getButtonLabel("Back"), 0, true));
		}

		// OK carries action code 23, the same code as the OK buttons of the main menu, language
		// and instance list screens. The password-style screens use 17 instead.
		builder.addButton(new ActionButton(instanceScreen.getButtonLabel("OK"), 23, true));

		return builder;
	}

	// User password screen
	public static ScreenBuilder createUserPasswordScreen() {
		MessageCatalog catalog;
		// Biometric type 0 selects the fingerprint texts and any other type selects the face
		// texts. The ChangeUserItem and RemoveUsersItem filters in the main menu switch on it too.
		if (DeviceCapabilities.getBiometricType() == 0) {
			catalog = CustomizationManager.getActiveSettings().getMainMenu().getFingerprintTexts();
		} else {
			catalog = CustomizationManager.getActiveSettings().getMainMenu().getFaceTexts();
		}
		// createScreen receives the catalog that was just chosen, so the title, screen options and
		// button labels switch with the biometric type along with the input label.
		ScreenBuilder builder = createScreen(catalog);
		builder.setScreenId(44);

		UserAccount user = AppContext.getAccount();
		// The password field uses id 2, the account's maximum length and the six-argument
		// constructor with both trailing flags true. The other password screens use the
		// five-argument form.
		builder.addItem(new InputField(
				2,
				catalog.getInputLabel("Password"),
				user.getPasswordMaxLength(),
				DeviceCapabilities.isPasswordNumeric(),
				true,
				true));

		builder.addButton(new ActionButton(catalog.getButtonLabel("Cancel"), 0, true));
		// OK uses action code 17 with no third argument, while Cancel uses code 0 with true. Most
		// confirm/cancel pairs in this class follow this pattern.
		builder.addButton(new ActionButton(catalog.getButtonLabel("OK"), 17));

		return builder;
	}

	// Main menu screen
	public static ScreenBuilder createMainMenuScreen() {
		// Main menu ids are fixed per item kind rather than derived from position. The exception
		// is extra information entries, which use i + 700, so the position of the other entries in
		// the configured list does not change their ids.
		MainMenu mainMenu = CustomizationManager.getActiveSettings().getMainMenu();
		ScreenBuilder builder = createScreen(mainMenu);
		builder.setScreenId(2);
		
		// Populate the builder.
		List<Object> items = mainMenu.getItems();
		// separatorIndex numbers the separators only, from 1, and is independent of i. Separator text
		// ids are therefore contiguous even when other items are skipped.
		for (int i = 0, separatorIndex = 1; i < items.size(); ++i) {
			Object item = items.get(i);

			if (item instanceof InstancesItem) { // Instances item.
				InstancesItem instanceItem = (InstancesItem) item;
				builder.addItem(new ListItem(instanceItem.getMenuItem(), 11));
			} else if (item instanceof AddInstanceItem) { // Add instance item.
				AddInstanceItem addInstance = ((AddInstanceItem) item);
				builder.addItem(new ListItem(addInstance.getMenuItem(), 12));
			} else if (item instanceof DiagnosticsItem) { // Diagnostics item.
				// The diagnostics entry needs two conditions: the device must not be in restricted
				// mode and diagnostics must be enabled. It is added with a false third flag, like
				// the user entries and the shortcut below.
				if (!DeviceCapabilities.isRestrictedMode()) {
					DiagnosticsItem diagItem = (DiagnosticsItem) item;
					if (DeviceCapabilities.isDiagnosticsEnabled()) {
						builder.addItem(new ListItem(diagItem.getMenuItem(), 13, false));
					}
				}
			} else if (item instanceof SettingsItem) { // Settings item.
				SettingsItem settingsItem = ((SettingsItem) item);
				builder.addItem(new ListItem(settingsItem.getMenuItem(), 14));
			} else if (item instanceof ProviderInfoItem) { // Provider info item.
				ProviderInfoItem providerInfoItem = ((ProviderInfoItem) item);
				builder.addItem(new ListItem(providerInfoItem.getMenuItem(), 16));
			} else if (item instanceof ActivationKeyItem) { // Activation key item.
				ActivationKeyItem activationKeyItem = ((ActivationKeyItem) item);
				builder.addItem(new ListItem(activationKeyItem.getMenuItem(), 15));
			} else if (item instanceof ProceedActivationItem) { // "Proceed" item.
				ProceedActivationItem proceedItem = ((ProceedActivationItem) item);
				builder.addItem(new ListItem(proceedItem.getMenuItem(), 26));
			} else if (item instanceof CancelActivationItem) { // "Cancel" item.
				CancelActivationItem cancelItem = ((CancelActivationItem) item);
				builder.addItem(new ListItem(cancelItem.getMenuItem(), 27));
			} else if (item instanceof AboutItem) { // "About" item.
				AboutItem aboutItem = ((AboutItem) item);
				// The About entry uses the fixed id 400. The language screen starts its own
				// position-based ids at 400, but the two screens are built separately.
				builder.addItem(new ListItem(aboutItem.getMenuItem(), 400));
			} else if (item instanceof Separator) { // Separator.
				builder.addItem(new TextItem("text_separator_" + separatorIndex++, ((Separator) item).getText()));
			} else if (item instanceof InfoItem) { // Extra item.
				// For example, an InfoItem at index 4 of the main menu list gets id 704.
				builder.addItem(new ListItem(((InfoItem) item).getMenuItem(), i + 700));
			} else if (item instanceof ActiveTransaction && DeviceCapabilities.isActiveTransactionEnabled()) { // Active transaction item.
				ActiveTransaction transaction = (ActiveTransaction) item;
				builder.addItem(new ListItem(transaction.getMenuItem(), 19));
			} else if (item instanceof ChangeUserItem) { // "Change User" item.
				if (DeviceCapabilities.getBiometricType() == 0) {
					ChangeUserItem changeUserItem = ((ChangeUserItem) item);
					// The change-user and remove-users entries both use id 800. Only one of them
					// can appear, because biometric types 0 and 1 exclude each other.
					builder.addItem(new ListItem(changeUserItem.getMenuItem(), 800, false));
				}
			} else if (item instanceof RemoveUsersItem) { // "Remove Users" item.
				// Only type 1 shows this entry. A biometric type other than 0 or 1 shows neither
				// the change-user nor the remove-users entry.
				if (DeviceCapabilities.getBiometricType() == 1) {
					RemoveUsersItem removeUserItem = ((RemoveUsersItem) item);
					builder.addItem(new ListItem(removeUserItem.getMenuItem(), 800, false));
				}
			} else if (item instanceof MainMenuShortcutItem && DeviceCapabilities.isMainMenuEnabled()) { // "Main menu shortcut" item.
				// The shortcut entry takes id 25 and appears only while the main menu is enabled.
				// The instance list screen uses the same id for its own main-menu entry.
				MainMenuShortcutItem mainMenuShortcutItem = ((MainMenuShortcutItem) item);
				builder.addItem(new ListItem(mainMenuShortcutItem.getMenuItem(), 25, false));
			}
		}

		// Add the action buttons.
		builder.addButton(new ActionButton(mainMenu.getButtonLabel("Back"), 0, true));
		// The main menu always ends with Back (code 0) and OK (code 23), whatever items were
		// listed.
		builder.addButton(new ActionButton(mainMenu.getButtonLabel("OK"), 23, true));

        return builder;
    }

	// Change password screen
	public static ScreenBuilder createChangePasswordScreen() {
		// All labels, the title and the buttons come from the main menu's change-password catalog.
		MessageCatalog changePassword = CustomizationManager.getActiveSettings().getMainMenu().getChangePasswordScreen();
		ScreenBuilder builder = createScreen(changePassword);
		builder.setScreenId(3);

		// Old password input
		UserAccount user = AppContext.getAccount();
		// The old-password field, id 0, is shown only when the account requires a password. It is
		// typed with isPasswordNumeric, while the new-password fields use isNewPasswordNumeric, so
		// the two rules can differ.
		if (user.isPasswordRequired()) {
			builder.addItem(new InputField(
					0,
					changePassword.getInputLabel("OldPassword"),
					user.getPasswordMaxLength(),
					DeviceCapabilities.isPasswordNumeric(),
					true));
		}

		// New password input, with its confirmation if required
		builder.addItem(new InputField(
				1,
				changePassword.getInputLabel("NewPassword"),
				user.getPasswordMaxLength(),
				DeviceCapabilities.isNewPasswordNumeric(),
				DeviceCapabilities.isPasswordConfirmationRequired(),
				!DeviceCapabilities.isPasswordConfirmationRequired()));
		// The new-password field, id 1, passes isPasswordConfirmationRequired and its negation as
		// its last two flags, so exactly one of them is true. When confirmation is required, a
		// second field with id 14 follows, using the same length and numeric rule.
		if (DeviceCapabilities.isPasswordConfirmationRequired()) {
			builder.addItem(new InputField(
					14,
					changePassword.getInputLabel("ConfirmationPassword"),
					user.getPasswordMaxLength(),
					DeviceCapabilities.isNewPasswordNumeric(),
					true));
		}

		// Add the action buttons.
		builder.addButton(new ActionButton(changePassword.getButtonLabel("Cancel"), 0, true));
		// Cancel returns with code 0 and OK submits with code 17. The screen relies on the field
		// ids above to tell the old, new and confirmation values apart.
		builder.addButton(new ActionButton(changePassword.getButtonLabel("OK"), 17));

		return builder;
	}

	// Diagnostics screen
	public static ScreenBuilder createDiagnosticsScreen(List<Hashtable<String, String>> activeInstances) {
		// Each map in activeInstances describes one instance, keyed by upper-case names. Only keys
		// that are present produce fields, so an empty list yields just the Build field and the
		// Back button.
		MessageCatalog diagnostics = CustomizationManager.getActiveSettings().getMainMenu().getDiagnosticsScreen();
		ScreenBuilder builder = createScreen(diagnostics);
		builder.setScreenId(4);

		// Populate the builder.
		String phoneTime = null;
		// phoneTime and deviceOffset carry values out of the loop in the multi-account case. When
		// that mode is off they stay null and nothing is added after the loop.
		String deviceOffset = null;
		for (int i = 0; i < activeInstances.size(); i++) {
			Hashtable<String, String> currentInstance = activeInstances.get(i);

			if (currentInstance.containsKey("SERIALNUMBER")) {
				TextElement instanceSerialNumber = diagnostics.getText("SerialNumber");
				ElementStyle title = diagnostics.getElementStyle("SerialNumber");
				String instanceNumber = currentInstance.get("SERIALNUMBER");
				// The displayed value is the serial number, then " - ", then the sequence number,
				// and the sequence part only appears if that key exists. The field id and value
				// key are both SerialNumber, so several instances produce fields with the same id.
				if (currentInstance.containsKey("SEQUENCENUMBER")) {
					instanceNumber +=
							" - " + currentInstance.get("SEQUENCENUMBER");
				}

				builder.addItem(new FieldItem("SerialNumber", instanceSerialNumber, "SerialNumber", title, instanceNumber));
			}

			// Counters are probed for indices 1 through 8 only; a key such as APPCOUNTER_9 is
			// ignored. APPCOUNTER_3, for example, produces the field ApplicationCounter3, whose
			// label has %_CryptoAppIndex_% replaced by 3.
			for (int j = 1; j <= 8; j++) {
				if (currentInstance.containsKey("APPCOUNTER_" + j)) {
					TextElement applicationCounter = diagnostics.getText("ApplicationCounter").copy();
					ElementStyle title = diagnostics.getElementStyle("ApplicationCounter");
					applicationCounter.setText(PlaceholderUtils.replace(applicationCounter.getText(), "%_CryptoAppIndex_%", Long.toString(j)));

					builder.addItem(new FieldItem("ApplicationCounter" + j, applicationCounter, "ApplicationCounter" + j, title, currentInstance.get("APPCOUNTER_" + j)));
				}
			}

			// With multi-account enabled, the time fields are not added for each instance. Every
			// instance that has GMTTIME or CSTIMESHIFT overwrites the pending value, so with two
			// instances the later one wins, and one field of each kind is added after the loop.
			if (DeviceCapabilities.isMultiAccountEnabled()) {
				if (currentInstance.containsKey("GMTTIME")) {
					// GMTTIME is parsed with Long.parseLong before it is formatted. A non-numeric
					// value throws NumberFormatException and no screen is returned.
					phoneTime = PlaceholderUtils.formatTime(Long.parseLong(currentInstance.get("GMTTIME")));
				}
				if (currentInstance.containsKey("CSTIMESHIFT")) {
					deviceOffset = currentInstance.get("CSTIMESHIFT");
				}
			}
			else {
				if (currentInstance.containsKey("GMTTIME")) {
					TextElement phoneGMTTime = diagnostics.getText("PhoneGMTTime");
					ElementStyle title = diagnostics.getElementStyle("PhoneGMTTime");
					builder.addItem(new FieldItem("PhoneGMTTime", phoneGMTTime, "PhoneGMTTime", title, PlaceholderUtils.formatTime(Long.parseLong(currentInstance.get("GMTTIME")))));
				}

				if (currentInstance.containsKey("CSTIMESHIFT")) {
					TextElement clientServerTimeShift = diagnostics.getText("ClientServerTimeShift");
					ElementStyle title = diagnostics.getElementStyle("ClientServerTimeShift");
					builder.addItem(new FieldItem("ClientServerTimeShift", clientServerTimeShift, "ClientServerTimeShift", title, currentInstance.get("CSTIMESHIFT")));
				}
			}

			if (currentInstance.containsKey("IDENTIFIER")) {
				TextElement registrationIdentifier = diagnostics.getText("RegistrationIdentifier");
				ElementStyle title = diagnostics.getElementStyle("RegistrationIdentifier");
				builder.addItem(new FieldItem("RegistrationIdentifier", registrationIdentifier, "RegistrationIdentifier", title, currentInstance.get("IDENTIFIER")));
			}

			if (currentInstance.containsKey("USERID")) {
				TextElement userIdentifier = diagnostics.getText("UserIdentifier");
				ElementStyle title = diagnostics.getElementStyle("UserIdentifier");
				builder.addItem(new FieldItem("UserIdentifier", userIdentifier, "UserIdentifier", title, currentInstance.get("USERID")));
			}
		}

		// These fields are added only after every instance's serial number, counters, registration
		// and user identifier. In multi-account mode the times therefore appear after all instance
		// data, not between it.
		if (phoneTime != null) {
			TextElement phoneGMTTime = diagnostics.getText("PhoneGMTTime");
			ElementStyle title = diagnostics.getElementStyle("PhoneGMTTime");
			builder.addItem(new FieldItem("PhoneGMTTime", phoneGMTTime, "PhoneGMTTime", title, phoneTime));
		}

		if (deviceOffset != null) {
			TextElement clientServerTimeShift = diagnostics.getText("ClientServerTimeShift");
			ElementStyle title = diagnostics.getElementStyle("ClientServerTimeShift");
			builder.addItem(new FieldItem("ClientServerTimeShift", clientServerTimeShift, "ClientServerTimeShift", title, deviceOffset));
		}

		TextElement build = diagnostics.getText("Build");
		ElementStyle title = diagnostics.getElementStyle("Build");
		// The Build field is appended in every case, with a constant value, after all instance and
		// time fields and just before Back.
		builder.addItem(new FieldItem("Build", build, "Build", title, "4.30.0"));

		// Add the back button.
		builder.addButton(new ActionButton(diagnostics.getButtonLabel("Back"), 0, true));

		return builder;
	}

	// Accept timestamp screen
	public static ScreenBuilder createTimestampScreen() {
		// The catalog comes from the terms settings, and its timestamp and validity are passed
		// together to EulaContent.
		TimestampScreen termsScreen = CustomizationManager.getActiveSettings().getTermsSettings();
		ScreenBuilder builder = createScreen(termsScreen);
		builder.setScreenId(5);

		builder.addItem(new EulaContent(termsScreen.getTimestamp(), termsScreen.getValidity()));

		// Decline uses code 0 with no third flag, and Accept uses code 17. Only these two buttons
		// are added, so leaving the screen requires choosing one of them.
		builder.addButton(new ActionButton(termsScreen.getButtonLabel("Decline"), 0));
		builder.addButton(new ActionButton(termsScreen.getButtonLabel("Accept"), 17));

		return builder;
	}

	// Transaction screen
	public static ScreenBuilder createTransactionScreen(Transaction transaction, String[] operationDataFields, boolean isLive) {
		// The transaction itself is the catalog for the title, labels and buttons, and the account
		// supplies password length and data-field details.
		UserAccount user = AppContext.getAccount();
		ScreenBuilder builder = createScreen(transaction);
		builder.setScreenId(6);

		// Password input if required
		if (DeviceCapabilities.isPasswordRequired()) {
			builder.addItem(new InputField(
					2,
					transaction.getInputLabel("Password"),
					user.getPasswordMaxLength(),
					DeviceCapabilities.isPasswordNumeric(),
					true));
		}		

		// Populate the view with generated data (if any) and input fields.
		byte dataFieldCount = user.getCryptoApplication(transaction.getApplicationName()).getDataFieldCount();
		// The data-field count comes from the account's crypto application named by the
		// transaction. A count of zero skips every data field, leaving only the password, shortcut
		// and buttons.
		if (dataFieldCount != 0) {
			DataFieldDefinition[] dataFields = transaction.getDataFieldDefinitions();
			// dataFields is indexed by j up to dataFieldCount, so the transaction's definitions
			// array must hold at least that many entries. Hidden fields are skipped, but their
			// index still moves on.
			for (int j = 0; j < dataFieldCount; ++j) {
				if (!DeviceCapabilities.isDataFieldHidden(user, transaction, j)) {
					// The label key and id both come from j. For j = 0 the label is looked up as
					// DataField1 and the item id is 100; for j = 2 they are DataField3 and 102.
					InputLabel label = transaction.getInputLabel("DataField{X}".replace("{X}", "" + (j + 1)));
					int itemId = j + 100;
					int maxLength = DataFieldUtils.getMaxLength(transaction, user, j);

					// Source 1 fields are shown only when prefilled data is allowed, and are
					// preset from operationDataFields[j], which is read here without a null test.
					// A source 0 field accepts a null array and passes isLive as its sixth flag.
					// Any other source, or source 1 without that permission, adds no field.
					if ((dataFields[j].getSource() == 1) && transaction.isPrefilledDataAllowed()) {
						builder.addItem(new InputField(itemId, label, maxLength, false, false, true, operationDataFields[j]));
					} else if (dataFields[j].getSource() == 0) {
						String value = operationDataFields == null ? null : operationDataFields[j];
						builder.addItem(new InputField(itemId, label, maxLength, false, false, isLive, value));
					}
				}
			}
		}

		// Add the "Main menu" item
		if (!DeviceCapabilities.hasPreviousScreen()) {
			// The shortcut is offered only on a first screen, that is when hasPreviousScreen is
			// false. The same test picks Exit over Cancel for the buttons below.
			if (DeviceCapabilities.isMainMenuShortcutEnabled()) {
				MainMenu mainMenuInfo = CustomizationManager.getActiveSettings().getMainMenu();
				MenuItemText instanceHomeItem = mainMenuInfo.getMenuItem();
				builder.addItem(new ListItem(
						instanceHomeItem,
						9,
						true,
						mainMenuInfo.getShortcutIcon()));
			}
		}

		// Add the action buttons.
		if (!DeviceCapabilities.hasPreviousScreen()) {
			builder.addButton(new ActionButton(transaction.getButtonLabel("Exit"), 0, true));
		} else {
			builder.addButton(new ActionButton(transaction.getButtonLabel("Cancel"), 0, true));
		}
		builder.addButton(new ActionButton(transaction.getButtonLabel("OK"), 17));

		return builder;
	}

	// Languages screen
	public static ScreenBuilder createLanguagesScreen() {
		MessageCatalog catalog = CustomizationManager.getActiveSettings().getMainMenu().getLanguageScreen();
		ScreenBuilder builder = createScreen(catalog);
		builder.setScreenId(27);

		// Each entry is a String array: index 1 is the display name and index 2 the icon name, and
		// index 0 is not read here. Ids run from 400 in list order, so the third language gets
		// 402.
		List<String[]> languageList = CustomizationManager.getInstance().getEntryLabels();
		ElementStyle title = catalog.getElementStyle("LanguageList");
		for (int i = 0; i < languageList.size(); i++) {
			String[] language = languageList.get(i);
			MenuItemText languageName = new MenuItemText(language[1]);
			languageName.setIconName(language[2]);
			// Every language uses the LanguageList text style, regardless of the catalog's own
			// menu item styles.
			languageName.setStyle(title.getTextStyle());
			builder.addItem(new ListItem(languageName, i + 400));
		}

		builder.addButton(new ActionButton(catalog.getButtonLabel("Cancel"), 0, true));
		builder.addButton(new ActionButton(catalog.getButtonLabel("OK"), 23, true));

		return builder;
	}

	// Activation password screen
	public static ScreenBuilder createActivationPasswordScreen(ActivationStep activationScreen, SignatureRequest signatureRequest, boolean createPassword, boolean challenge, boolean userIdentifier) {
		ScreenBuilder builder = createScreen(activationScreen);
		builder.setScreenId(37);

		UserAccount user = AppContext.getAccount();

		// Password input.
		if (createPassword) {
			// The same maximum length applies to the verify, create and confirmation fields.
			int maxPasswordLengthDisplayed = user.getPasswordMaxLength();
			boolean isReactivation = DeviceCapabilities.isReactivation();
			// Confirmation is tied to first-time creation: on a reactivation this flag is false
			// whatever the setting, and only the verify field is shown.
			boolean createPasswordConfirmationStep = DeviceCapabilities.isPasswordConfirmationRequired() && !isReactivation;
			if (isReactivation) { // re-activation; verify the password
				builder.addItem(new InputField(
						2,
						activationScreen.getInputLabel("VerifyPassword"),
						maxPasswordLengthDisplayed,
						DeviceCapabilities.isPasswordNumeric(),
						true,
						false));
			} else { // normal activation; create the password
				builder.addItem(new InputField(
						2,
						activationScreen.getInputLabel("CreatePassword"),
						maxPasswordLengthDisplayed,
						DeviceCapabilities.isPasswordNumeric(),
						createPasswordConfirmationStep,
						!createPasswordConfirmationStep));
				if (createPasswordConfirmationStep) {
					builder.addItem(new InputField(
							14,
							activationScreen.getInputLabel("CreatePasswordConfirmation"),
							maxPasswordLengthDisplayed,
							DeviceCapabilities.isPasswordNumeric(),
							true));
				}
			}
		}

		// Challenge for electronic signature use case
		if (challenge) {
			// The challenge's maximum length is the first data-field length of the crypto
			// application at the signature request's index. signatureRequest must therefore be
			// non-null whenever challenge is true.
			int challengeLength = user.getCryptoApplication(signatureRequest.getCryptoApplicationIndex()).getDataFieldLengths()[0];
			builder.addItem(new InputField(
					11,
					signatureRequest.getInputLabel("Challenge"),
					challengeLength,
					false,
					false));
		}

		// User identifier
		if (userIdentifier) {
			// The user identifier field, id 4, is capped at 40 characters and has no initial
			// value. It can appear with or without the password and challenge fields.
			builder.addItem(new InputField(
					4,
					activationScreen.getInputLabel("UserIdentifier"),
					40,
					false,
					false,
					false));
		}

		// Add the action buttons.
		if (DeviceCapabilities.canCancel()) {
			// Cancel or Exit depends only on canCancel; both use code 0 with the true flag. OK
			// follows with code 17.
			builder.addButton(new ActionButton(activationScreen.getButtonLabel("Cancel"), 0, true));
		} else {
			builder.addButton(new ActionButton(activationScreen.getButtonLabel("Exit"), 0, true));
		}
		builder.addButton(new ActionButton(activationScreen.getButtonLabel("OK"), 17)); 

		return builder;
	}

	// Multi-device license activation screen
	public static ScreenBuilder createMultiDeviceActivationScreen(MultiDeviceActivationScreen multiDeviceLicenseActivation, String deviceCode) {
		ScreenBuilder builder = createScreen(multiDeviceLicenseActivation);
		builder.setScreenId(35);
		// createScreen has just cleared the secure flag, so this call replaces it with the setting
		// from the multi-device configuration.
		builder.setSecureScreen(multiDeviceLicenseActivation.getSettings().isSecureScreen());
		
		TextElement successMessage = multiDeviceLicenseActivation.getText("MultiDeviceLicenseActivationSuccess");
		builder.addItem(new TextItem("MultiDeviceLicenseActivationSuccess", successMessage));

		// Device code
		ElementStyle deviceCodeTitle = multiDeviceLicenseActivation.getElementStyle("DeviceCode");
		// The code is passed through PlaceholderUtils.fill with the configured format only when
		// formatting is enabled; otherwise the raw deviceCode is shown.
		String maskedDeviceCode = multiDeviceLicenseActivation.getSettings().isDeviceCodeFormatted() ? PlaceholderUtils.fill(deviceCode, multiDeviceLicenseActivation.getSettings().getDeviceCodeFormat()) : deviceCode;
		TextElement maskedDeviceCodeCatalog = new TextElement(maskedDeviceCode);
		maskedDeviceCodeCatalog.setStyle(deviceCodeTitle.getTextStyle());
		// With clipboard copy enabled, the ClipboardCopyResponse text is passed as the third
		// TextItem argument; otherwise the two-argument form is used. The same choice is repeated
		// for every result code in this class.
		if (CustomizationManager.getActiveSettings().getSettings().isClipboardCopyEnabled()) {
			TextElement clickCatalog = multiDeviceLicenseActivation.getText("ClipboardCopyResponse");
			builder.addItem(new TextItem("dynamic_DeviceCode", maskedDeviceCodeCatalog, clickCatalog.getText()));
		} else {
			builder.addItem(new TextItem("dynamic_DeviceCode", maskedDeviceCodeCatalog));
		}

		// Description
		TextElement descriptionCatalog = multiDeviceLicenseActivation.getText("MultiDeviceLicenseActivationScanImageMessage");
		builder.addItem(new TextItem("MultiDeviceLicenseActivationScanImageMessage", descriptionCatalog));

		// Add the action buttons.
		if (DeviceCapabilities.canCancel()) {
			builder.addButton(new ActionButton(multiDeviceLicenseActivation.getButtonLabel("Cancel"), 0, true));
		} else {
			builder.addButton(new ActionButton(multiDeviceLicenseActivation.getButtonLabel("Exit"), 0, true));
		}		
		// The forward action is labelled Next rather than OK, but it carries the same code 17 as
		// OK elsewhere.
		builder.addButton(new ActionButton(multiDeviceLicenseActivation.getButtonLabel("Next"), 17));

		return builder;
	}

	// Loyalty program accepted screen
	public static ScreenBuilder createLoyaltyAcceptedScreen(LoyaltyProgramScreen loyaltyProgramSignUp) {
		// A text screen is identified by an info page id instead of a catalog title.
		// completeTextScreen then copies the catalog's screen options and may add a Back button.
		ScreenBuilder builder = createTextScreen(loyaltyProgramSignUp.getAcceptedSettings().getInfoPageId());
		builder.setScreenId(34);

		completeTextScreen(builder, loyaltyProgramSignUp);

		return builder;
	}

	// Loyalty program login screen
	public static ScreenBuilder createLoyaltyLoginScreen(LoyaltyProgramScreen loyaltyProgramSignUp) {
		// This uses the same text-screen pattern as the accepted screen; only the info page id and
		// the screen id 33 differ.
		ScreenBuilder builder = createTextScreen(loyaltyProgramSignUp.getLoginSettings().getInfoPageId());
		builder.setScreenId(33);

		completeTextScreen(builder, loyaltyProgramSignUp);

		return builder;
	}

	// Loyalty program sign-up screen
	public static ScreenBuilder createLoyaltySignUpScreen(LoyaltyProgramScreen loyaltyProgramSignUp,
								   boolean isIdentifierShown, boolean isAuthorizationCodeShown, boolean isActivationPasswordShown) {
		// Each of the three optional fields below is shown only when its flag is true. All of them
		// use a 40-character limit, the seven-argument constructor and a null initial value.
		ScreenBuilder builder = createScreen(loyaltyProgramSignUp);
		builder.setScreenId(32);

		// identifier
		if (isIdentifierShown) {
			int maxIdentifierLengthDisplayed = 40;
			// The ids are 7 for the identifier, 6 for the authorization code and 5 for the
			// activation password. The online activation screen reuses these ids for the same
			// kinds of value.
			builder.addItem(new InputField(
					7,
					loyaltyProgramSignUp.getInputLabel("Identifier"),
					maxIdentifierLengthDisplayed,
					false,
					false,
					false,
					null));
		}

		// Authorisation code
		if (isAuthorizationCodeShown) {
			int maxAuthorizationCodeLengthDisplayed = 40;
			builder.addItem(new InputField(
					6,
					loyaltyProgramSignUp.getInputLabel("AuthorizationCode"),
					maxAuthorizationCodeLengthDisplayed,
					false,
					false,
					false,
					null));
		}

		// Activation password
		if (isActivationPasswordShown) {
			int maxActivationPasswordLengthDisplayed = 40;
			builder.addItem(new InputField(
					5,
					loyaltyProgramSignUp.getInputLabel("ActivationPassword"),
					maxActivationPasswordLengthDisplayed,
					false,
					false,
					false,
					null));
		}

		// Add the action buttons.
		addActionButtons(builder, loyaltyProgramSignUp);

		// addActionButtons has added Cancel or Exit and then OK, so the sign-up screen has the
		// same buttons as the activation screens.
		return builder;
	}

	// Multi-device license information screen
	public static ScreenBuilder createMultiDeviceInfoScreen(MultiDeviceActivationScreen multiDeviceActivation) {
		// The multi-device information page is a text screen built by the same createTextScreen
		// and completeTextScreen pair as the loyalty pages.
		ScreenBuilder builder = createTextScreen(multiDeviceActivation.getSettings().getInfoPageId());
		builder.setScreenId(36);

		completeTextScreen(builder, multiDeviceActivation);

		return builder;
	}

	// Instance list screen
	public static ScreenBuilder createInstanceListScreen() {
		// The instance list catalog also supplies the main-menu menu item used further down.
		MessageCatalog instanceListScreen = CustomizationManager.getActiveSettings().getInstanceListScreen();
		ScreenBuilder builder = createScreen(instanceListScreen);
		builder.setScreenId(25);

		// Populate the builder.
		List<RegisteredDevice> instances = AppContext.getInstance().getRegistry().getDevices();
		// One style, InstanceList, is applied to every device name and to the pending
		// default-device entry.
		ElementStyle title = instanceListScreen.getElementStyle("InstanceList");
		// Devices appear in the order the registry returns them, with ids i + 300, so the first
		// device is 300 and the fourth 303.
		for (int i = 0; i < instances.size(); i++) {
			MenuItemText instanceTitle = new MenuItemText(instances.get(i).getName());
			instanceTitle.setStyle(title.getTextStyle());
			builder.addItem(new ListItem(instanceTitle, i + 300));
		}

		// A pending activation lists the registry's default device with id 21 and suppresses the
		// Add button. Without one, Add appears only when canAddInstance is true.
		if (DeviceCapabilities.hasPendingActivation()) {
			MenuItemText newInstanceTitle = new MenuItemText(AppContext.getInstance().getRegistry().getDefaultDevice().getName());
			newInstanceTitle.setStyle(title.getTextStyle());
			builder.addItem(new ListItem(newInstanceTitle, 21));
		} else if (DeviceCapabilities.canAddInstance()) {
			// Display Add button
			builder.setAddButtonVisible(true);
		}

		// Add the action buttons.
		if ((!DeviceCapabilities.isMainMenuEnabled() && !DeviceCapabilities.hasPendingActivation()) || DeviceCapabilities.canGoBack()) {
			// Cancel appears when there is neither a main menu nor a pending activation, or when
			// canGoBack is true. Otherwise Exit is used, and it is preceded by a main-menu list
			// entry with id 25 when the main menu is enabled.
			builder.addButton(new ActionButton(instanceListScreen.getButtonLabel("Cancel"), 0, true));
		} else {
			if (DeviceCapabilities.isMainMenuEnabled()) {
				// When shortcut text copying is on, a new MenuItemText is built from the catalog
				// item's text alone; otherwise the catalog's own item object is passed to
				// ListItem.
				MenuItemText mainMenuTitle = InstanceManager.isShortcutTextCopied() ? new MenuItemText(instanceListScreen.getMenuItem().getText()) : instanceListScreen.getMenuItem();
				builder.addItem(new ListItem(mainMenuTitle, 25, true));
			}
			builder.addButton(new ActionButton(instanceListScreen.getButtonLabel("Exit"), 0, true));
		}
		
		builder.addButton(new ActionButton(instanceListScreen.getButtonLabel("OK"), 23, true));

		return builder;
	}

	// Password screen
	public static ScreenBuilder createPasswordScreen(MessageCatalog passwordScreen) {
		// The catalog is supplied by the caller, so any MessageCatalog can drive this screen. A
		// TransactionAction catalog gets the extra branch below.
		ScreenBuilder builder = createScreen(passwordScreen);
		builder.setScreenId(47);

		// Password input if required
		if (DeviceCapabilities.isPasswordRequired()) {
			UserAccount user = AppContext.getAccount();
			builder.addItem(new InputField(
					2,
					passwordScreen.getInputLabel("Password"),
					user.getPasswordMaxLength(),
					DeviceCapabilities.isPasswordNumeric(),
					true));
		}

		// Add the action buttons.
		builder.addButton(new ActionButton(passwordScreen.getButtonLabel("Back"), 0, true));
		// For a TransactionAction with accept/deny enabled, an ActionPair with codes 30 and 31 is
		// added as an item rather than as buttons. Otherwise a PressOkMessage text and an OK
		// button are added. Any other catalog gets OK with a false third flag.
		if (passwordScreen instanceof TransactionAction) {
			TransactionAction transactionData = (TransactionAction) passwordScreen;
			if (transactionData.isAcceptDenyEnabled()) {
				builder.addItem(new ActionPair(
						transactionData.getButtonLabel("Accept"),
						30,
						transactionData.getButtonLabel("Deny"),
						31));
			} else {
				builder.addItem(new TextItem("PressOkMessage", passwordScreen.getText("PressOkMessage")));
				builder.addButton(new ActionButton(transactionData.getButtonLabel("OK"), 17));
			}
		} else {
			builder.addButton(new ActionButton(passwordScreen.getButtonLabel("OK"), 17, false));
		}

		return builder;
	}

	// Information screen
	public static ScreenBuilder createInfoScreen(InfoItem message, int screenId) {
		// Unlike the other builders, the screen id comes from the caller, so one method serves
		// several information screens.
		ScreenBuilder builder = createScreen(message);
		builder.setScreenId(screenId);

		List<TextElement> paragraphs = message.getContent().getParagraphs();
		for (int i = 0; i < paragraphs.size(); ++i) {
			// Each paragraph becomes a TextItem with a null id, in list order. An empty paragraph
			// list leaves only the Back button.
			builder.addItem(new TextItem(null, paragraphs.get(i)));
		}

		builder.addButton(new ActionButton(message.getButtonLabel("Back"), 0, true));

		return builder;
	}

	// Electronic signature result screen
	public static ScreenBuilder createSignatureResultScreen(SignatureRequest transactionData, String successCode, String errorCode) {
		ScreenBuilder builder = createScreen(transactionData);
		builder.setScreenId(23);
		// The secure flag comes from the output settings and overrides the false value set by
		// createScreen.
		builder.setSecureScreen(transactionData.getOutput().isSecureScreen());
		
		// Transaction result.
		builder.addItem(new TextItem("ResultResponse", transactionData.getText("ResultResponse")));
		ElementStyle responseTitle = transactionData.getElementStyle("ResultResponse");
		String maskedSuccessCode = transactionData.getOutput().isResponseFormatted() ? PlaceholderUtils.fill(successCode, transactionData.getOutput().getResponseFormat()) : successCode;
		TextElement maskedSuccessCodeCatalog = new TextElement(maskedSuccessCode);
		maskedSuccessCodeCatalog.setStyle(responseTitle.getTextStyle());
		if (CustomizationManager.getActiveSettings().getSettings().isClipboardCopyEnabled()) {
			TextElement clickCatalog = transactionData.getText("ClipboardCopyResponse");
			builder.addItem(new TextItem("dynamic_ResultResponse", maskedSuccessCodeCatalog, clickCatalog.getText()));
		} else {
			builder.addItem(new TextItem("dynamic_ResultResponse", maskedSuccessCodeCatalog));
		}

		// Error code.
		if (!DeviceCapabilities.isHostCodeHidden()) {
			// The host-code label and value are added only when the host code is not hidden and
			// b_2.v(errorCode) is false. The value uses the host-code format, not the response
			// format.
			if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(errorCode)) {
				builder.addItem(new TextItem("ResultHostCode", transactionData.getText("ResultHostCode")));
				ElementStyle hostCodeTitle = transactionData.getElementStyle("ResultHostCode");
				String maskedErrorCode = transactionData.getOutput().isHostCodeFormatted() ? PlaceholderUtils.fill(errorCode, transactionData.getOutput().getHostCodeFormat()) : errorCode;
				TextElement maskedErrorCodeCatalog = new TextElement(maskedErrorCode);
				maskedErrorCodeCatalog.setStyle(hostCodeTitle.getTextStyle());
				if (CustomizationManager.getActiveSettings().getSettings().isClipboardCopyEnabled()) {
					TextElement clickCatalog = transactionData.getText("ClipboardCopyHostCode");
					builder.addItem(new TextItem("dynamic_ResultHostCode", maskedErrorCodeCatalog, clickCatalog.getText()));
				} else {
					builder.addItem(new TextItem("dynamic_ResultHostCode", maskedErrorCodeCatalog));
				}
			}
		}

		// Serial number.
		if (transactionData.getOutput().isSerialNumberShown()) {
			// The serial number value here has no clipboard variant, unlike the serial number in
			// addResultItems.
			builder.addItem(new TextItem("SerialNumber", transactionData.getText("SerialNumber")));
			ElementStyle serialNumberTitle = transactionData.getElementStyle("SerialNumber");
			TextElement serialNumberCatalog = new TextElement(AppContext.getAccount().getSerialNumber());
			serialNumberCatalog.setStyle(serialNumberTitle.getTextStyle());
			builder.addItem(new TextItem("dynamic_SerialNumber", serialNumberCatalog));
		}

		// OK, with code 17, is the only button on this screen.
		builder.addButton(new ActionButton(transactionData.getButtonLabel("OK"), 17));

		return builder;
	}

	// Provider information screen
	public static ScreenBuilder createProviderInfoScreen() {
		// This screen is fixed: one ProviderInfo text from the catalog and a Back button.
		MessageCatalog providerInfo = CustomizationManager.getActiveSettings().getMainMenu().getProviderInfoScreen();
		ScreenBuilder builder = createScreen(providerInfo);
		builder.setScreenId(14);

		builder.addItem(new TextItem("ProviderInfo", providerInfo.getText("ProviderInfo")));
		builder.addButton(new ActionButton(providerInfo.getButtonLabel("Back"), 0, true));

		return builder;
	}

	// Disclaimer screen
	public static ScreenBuilder createDisclaimerScreen(Transaction transaction) {
		// The disclaimer is a text screen addressed by the transaction's disclaimer id. Its screen
		// options are taken from the transaction here instead of through completeTextScreen, so no
		// Back button is added.
		ScreenBuilder builder = createTextScreen(transaction.getDisclaimerId());
		builder.setScreenId(17);

		builder.setScreenOptions(transaction.getScreenOptions());

		return builder;
	}

	// Active transaction result screen
	public static ScreenBuilder createActiveTransactionResultScreen(String otpCode) {
		MainMenu mainMenu = CustomizationManager.getActiveSettings().getMainMenu();
		// The main-menu item at getActiveTransactionIndex is cast directly. That index must point
		// at an ActiveTransaction, otherwise a ClassCastException is thrown.
		ActiveTransaction activeTransaction = ((ActiveTransaction) mainMenu.getItems().get(mainMenu.getActiveTransactionIndex()));
		OutputSettings transactionResult = activeTransaction.getOutput();
		ScreenBuilder builder = createScreen(activeTransaction);
		builder.setScreenId(24);
		// The secure flag comes from the active transaction's output settings, replacing the false
		// value set by createScreen.
		builder.setSecureScreen(transactionResult.isSecureScreen());
		// Transaction result.
		builder.addItem(new TextItem("ResultResponse", activeTransaction.getText("ResultResponse")));
		ElementStyle responseTitle = activeTransaction.getElementStyle("ResultResponse");
		// The OTP is formatted only when the output enables it; otherwise the raw otpCode is
		// shown.
		String maskedOtpCode = transactionResult.isResponseFormatted() ? PlaceholderUtils.fill(otpCode, transactionResult.getResponseFormat()) : otpCode;
		TextElement maskedOtpCodeCatalog = new TextElement(maskedOtpCode);
		maskedOtpCodeCatalog.setStyle(responseTitle.getTextStyle());
		if (CustomizationManager.getActiveSettings().getSettings().isClipboardCopyEnabled()) {
			TextElement clickCatalog = activeTransaction.getText("ClipboardCopyResponse");
			builder.addItem(new TextItem("dynamic_ResultResponse", maskedOtpCodeCatalog, clickCatalog.getText()));
		} else {
			builder.addItem(new TextItem("dynamic_ResultResponse", maskedOtpCodeCatalog));
		}

		// Serial number.
		if (transactionResult.isSerialNumberShown()) {
			builder.addItem(new TextItem("SerialNumber", activeTransaction.getText("SerialNumber")));
			ElementStyle serialNumberTitle = activeTransaction.getElementStyle("SerialNumber");
			TextElement serialNumberCatalog = new TextElement(AppContext.getAccount().getSerialNumber());
			serialNumberCatalog.setStyle(serialNumberTitle.getTextStyle());
			builder.addItem(new TextItem("dynamic_SerialNumber", serialNumberCatalog));
		}

		builder.addButton(new ActionButton(activeTransaction.getButtonLabel("OK"), 17));

		return builder;
	}

	// Rename instance screen
    public static ScreenBuilder createRenameInstanceScreen() {
        MessageCatalog renameInstance = CustomizationManager.getActiveSettings().getMainMenu().getRenameInstanceScreen();
        ScreenBuilder builder = createScreen(renameInstance);
        builder.setScreenId(26);

        // The field, id 13, is capped at 40 characters and is prefilled with the name of the token
        // currently selected in the flow manager, so a token must be selected before this screen
        // is built.
        builder.addItem(new InputField(
                13,
                renameInstance.getInputLabel("RenameInstance"),
                40,
                false,
                false,
                false,
                AbstractFlowManager.getInstance().getSelectedToken().getName()));

        // Add the action buttons.
        builder.addButton(new ActionButton(renameInstance.getButtonLabel("Cancel"), 0, true));
		builder.addButton(new ActionButton(renameInstance.getButtonLabel("OK"), 17));

        return builder;
    }

	// Transaction result screen
	public static ScreenBuilder createTransactionResultScreen(Transaction transaction, ServerResponse operationResult) {
		ScreenBuilder builder = createScreen(transaction);
		builder.setScreenId(18);
		// addResultItems appends the result, the host code, the serial number, the timer and Back
		// or Exit. The optional Action button and the shortcut are therefore appended after them.
		addResultItems(builder, operationResult, transaction, transaction.getOutput());

		// Add the "New transaction" button.
		if (transaction.getOutput().isActionEnabled()) {
			// The Action button, code 10, is added only when the output settings enable it. The
			// TDS result screen adds it in every case.
			builder.addButton(new ActionButton(transaction.getButtonLabel("Action"), 10));
		}

		// Add the "Main menu" item
		if (!DeviceCapabilities.hasPreviousScreen()) {
			// The shortcut is added only on a first screen, as in createTransactionScreen.
			if (DeviceCapabilities.isMainMenuShortcutEnabled()) {
				MainMenu mainMenuInfo = CustomizationManager.getActiveSettings().getMainMenu();
				MenuItemText instanceHomeItem = mainMenuInfo.getMenuItem();
				builder.addItem(new ListItem(
						instanceHomeItem,
						9,
						true,
						mainMenuInfo.getShortcutIcon()));
			}
		}

		return builder;
	}

	// Login request screen
	public static ScreenBuilder createLoginRequestScreen(DeviceAction loginScreen) {
		ScreenBuilder builder = createScreen(loginScreen);
		// completeLoginRequestScreen fills in the message, sets screen id 46 and adds the buttons.
		// Both login builders share it and differ only in how the base builder is made.
		return completeLoginRequestScreen(loginScreen, builder);
	}

	// Login request screen with banner content
	public static ScreenBuilder createBannerLoginRequestScreen(DeviceAction loginScreen, ScreenContent bannerContent) {
		// The banner variant first adds the banner section and any warning, so the login message
		// follows them.
		ScreenBuilder builder = createBannerScreen(loginScreen, bannerContent);
		return completeLoginRequestScreen(loginScreen, builder);
	}

	/**
	 * Create a screen to contact support team
	 * @param support screen content
	 * @return the builder screen
	 */
	public static ScreenBuilder createContactSupportScreen(DeviceAction support) {
		// The contact-support page is a text screen chosen by the support page id, with the
		// action's screen options copied directly and no buttons added here.
		ScreenBuilder builder = createTextScreen(support.getSupportPageId());
		builder.setScreenId(38);
		builder.setScreenOptions(support.getScreenOptions());

		return builder;
	}

	// Authentication request screen
	public static ScreenBuilder createAuthenticationRequestScreen(MessageCatalog content, ScreenContent bannerContent) {
		// The banner section comes first, then the optional password field. The buttons follow the
		// same rules as createPasswordScreen.
		ScreenBuilder builder = createBannerScreen(content, bannerContent);
		builder.setScreenId(39);

		// Password input
		if (DeviceCapabilities.isPasswordRequired()) {
			builder.addItem(new InputField(
					2,
					content.getInputLabel("Password"),
					AppContext.getAccount().getPasswordMaxLength(),
					DeviceCapabilities.isPasswordNumeric(),
					true));
		}

		// Add the action buttons.
		builder.addButton(new ActionButton(content.getButtonLabel("Back"), 0, true));

		// Accept and Deny (codes 30 and 31) replace OK only for a TransactionAction with
		// accept/deny enabled. Any other catalog gets OK with a false third flag.
		if (content instanceof TransactionAction) {
			TransactionAction transactionData = (TransactionAction) content;
			if (transactionData.isAcceptDenyEnabled()) {
				builder.addItem(new ActionPair(
						transactionData.getButtonLabel("Accept"),
						30,
						transactionData.getButtonLabel("Deny"),
						31));
			} else {
				builder.addItem(new TextItem("PressOkMessage", content.getText("PressOkMessage")));
				builder.addButton(new ActionButton(transactionData.getButtonLabel("OK"), 17));
			}
		} else {
			builder.addButton(new ActionButton(content.getButtonLabel("OK"), 17, false));
		}


		return builder;
	}

	// Identification result screen
	public static ScreenBuilder createIdentificationResultScreen(MessageCatalog catalog, ScreenContent screenContent, ServerResponse operationResult,
								  boolean displayValidation, boolean responseFormatted, String responseFormat, int duration) {
		ScreenBuilder builder = createBannerScreen(catalog, screenContent);
		// createBannerScreen clears the secure flag, so this call must come after it for the
		// identification result to be marked secure.
		builder.setSecureScreen(true);
		builder.setScreenId(40);

		// Transaction result.
		if (operationResult != null && !com.cyvevex.digipass.sdk.utils.utilities.b_2.v(operationResult.getMessage())) {
			// The result and timer are added only when operationResult is non-null and b_2.v of
			// its message is false; otherwise the screen shows only the banner and buttons.
			String successCode = operationResult.getMessage();
			String maskedSuccessCode = responseFormatted ? PlaceholderUtils.fill(successCode, responseFormat) : successCode;
			TextElement maskedSuccessCodeCatalog = new TextElement(maskedSuccessCode);
			// The result style is looked up inline from ResultResponse. The format and its on/off
			// switch come from the caller, not from output settings.
			maskedSuccessCodeCatalog.setStyle(catalog.getElementStyle("ResultResponse").getTextStyle());
			if (CustomizationManager.getActiveSettings().getSettings().isClipboardCopyEnabled()) {
				TextElement clickCatalog = catalog.getText("ClipboardCopyResponse");
				builder.addItem(new TextItem("dynamic_ResultResponse", maskedSuccessCodeCatalog, clickCatalog.getText()));
			} else {
				builder.addItem(new TextItem("dynamic_ResultResponse", maskedSuccessCodeCatalog));
			}

			// Timer.
			builder.addItem(new TimerItem(
					"ResultRemainingTime",
					catalog.getText("ResultRemainingTime"),
					duration,
					CustomizationManager.getActiveSettings().getSettings().getScreenStyle().getProgressColor()));
		}

		// "Back" or "Exit" button.
		if (DeviceCapabilities.isSingleInstance() && DeviceCapabilities.isSingleOperation()) {
			// Exit requires both a single instance and a single operation; any other combination
			// gives Back.
			builder.addButton(new ActionButton(catalog.getButtonLabel("Exit"), 0, true));
		} else {
			builder.addButton(new ActionButton(catalog.getButtonLabel("Back"), 0, true));
		}

		// When displayValidation is true, a PressOkMessage text and an OK button with a false
		// third flag follow the Back or Exit button.
		if (displayValidation) {
			builder.addItem(new TextItem("PressOkMessage", catalog.getText("PressOkMessage")));
			builder.addButton(new ActionButton(catalog.getButtonLabel("OK"), 17, false));
		}

		return builder;
	}

	// Activation list screen
	public static ScreenBuilder createActivationListScreen() {
		ActivationListScreen activationList = CustomizationManager.getActiveSettings().getActivationListScreen();
		ScreenBuilder builder = createScreen(activationList);
		builder.setScreenId(21);

		List<Object> items = activationList.getItems();
		// When any instance is active, every activation item is listed, bypassing the hidden test.
		boolean showAll = InstanceManager.getInstance().hasActiveInstance();
		// Each kind has its own counter, so an id encodes kind and ordinal. For the items
		// activation, separator, activation, action, info the results are 1000, text_separator_1,
		// 1001, 2000 and 3000.
		int separatorIndex = 1;
		int actionIndex = 0;
		int activationIndex = 0;
		int infoIndex = 0;
		for (int i = 0; i < items.size(); i++) {
			Object item = items.get(i);

			if (item instanceof ActivationContext) { // Activation item.
				ActivationContext activationItem = (ActivationContext) item;
				if (!DeviceCapabilities.isActivationItemHidden(activationItem, activationList.getActivationItems()) || showAll) {
					builder.addItem(new ListItem(activationItem.getMenuItem(), activationIndex + 1000));
				}
				// The counter advances even when the item is hidden, so an id stays tied to the
				// item's place among activation items. If the first one is hidden, the second
				// still gets 1001.
				activationIndex++;
			} else if (item instanceof Separator) { // Separator.
				builder.addItem(new TextItem("text_separator_" + separatorIndex, ((Separator) item).getText()));
				separatorIndex++;
			} else if (item instanceof ActionItem) {
				MessageCatalog actionItem = (ActionItem) item;
				// Action items are read through the MessageCatalog type for getMenuItem; their ids
				// start at 2000 and advance by one per action item.
				builder.addItem(new ListItem(actionItem.getMenuItem(), actionIndex + 2000));
				actionIndex++;
			} else if (item instanceof InfoItem) { // Extra item.
				MessageCatalog infoItem = (InfoItem) item;
				builder.addItem(new ListItem(infoItem.getMenuItem(), infoIndex + 3000));
				infoIndex++;
			}
		}

		// Exit shows only when activation was not opened from the menu and either the main menu is
		// off or there is at most one instance. With the main menu on and two instances, the
		// button is Back.
		if (!DeviceCapabilities.isActivationFromMenu()
				&& (!DeviceCapabilities.isMainMenuEnabled() || DeviceCapabilities.getInstanceCount() <= 1)) {
			builder.addButton(new ActionButton(activationList.getButtonLabel("Exit"), 0, true));
		} else {
			builder.addButton(new ActionButton(activationList.getButtonLabel("Back"), 0, true));
		}

		return builder;
	}

	// Offline activation information screen
	public static ScreenBuilder createOfflineActivationInfoScreen(ActivationContext activationContext) {
		ActivationScreen activationScreen = activationContext.getActivationScreen();
		// The offline information page uses the offline settings' info page id, and
		// completeTextScreen takes options and labels from the activation screen.
		ScreenBuilder builder = createTextScreen(activationScreen.getOfflineSettings().getInfoPageId());
		builder.setScreenId(16);

		completeTextScreen(builder, activationScreen);

		return builder;
	}

	// Activation password creation screen
	public static ScreenBuilder createActivationPasswordCreationScreen(ActivationContext activationContext) {
		ActivationScreen activationScreen = activationContext.getActivationScreen();
		ActivationStep passwordStep = activationContext.getActivationStep();
		// The builder is based on the activation screen, while the password labels come from the
		// activation step.
		ScreenBuilder builder = createScreen(activationScreen);
		builder.setScreenId(30);

		UserAccount user = AppContext.getAccount();
		// The plain helper is used here, so isPasswordCreationSkipped is not consulted; only the
		// account's creation requirement decides.
		addPasswordCreationFields(builder, passwordStep, user.isPasswordCreationRequired(), user.getPasswordMaxLength());

		// Add the action buttons.
		if (!activationScreen.isActivationPasswordRequired() && !DeviceCapabilities.isUserIdentifierRequired()
				&& !activationScreen.getOfflineSettings().hasPrefilledValues()) {
			// Cancel or Exit appear only when there is no activation password, no required user
			// identifier and no prefilled offline values; if any of these holds, Back is shown
			// instead.
			if (DeviceCapabilities.canCancel()) {
				builder.addButton(new ActionButton(activationScreen.getButtonLabel("Cancel"), 0, true));
			} else {
				builder.addButton(new ActionButton(activationScreen.getButtonLabel("Exit"), 0, true));
			}
		} else {
			builder.addButton(new ActionButton(activationScreen.getButtonLabel("Back"), 0, true));
		}
		builder.addButton(new ActionButton(activationScreen.getButtonLabel("OK"), 17));

		return builder;
	}

	// Activation form screen, with the values already known
	public static ScreenBuilder createActivationFormScreen(ActivationContext activationContext, String serialNumber,
			String activationCode, String activationPassword, String userIdentifier, String eventCounter,
			String challenge, boolean hideUserIdentifier) {
		ActivationScreen activationScreen = activationContext.getActivationScreen();
		MessageCatalog passwordStep = activationContext.getActivationStep();
		ScreenBuilder builder = createScreen(activationScreen);
		builder.setScreenId(15);

		// prefilled decides whether values that cannot be edited are still shown read-only;
		// without it such fields are left out.
		boolean prefilled = activationScreen.getOfflineSettings().hasPrefilledValues();
		// Every field is editable when no instance is active yet.
		boolean editAll = !InstanceManager.getInstance().hasActiveInstance();
		// A field is editable when all fields are or when its value is missing
		boolean editSerialNumber = editAll || com.cyvevex.digipass.sdk.utils.utilities.b_2.v(serialNumber);
		boolean editActivationPassword = editAll || com.cyvevex.digipass.sdk.utils.utilities.b_2.v(activationPassword);
		boolean editActivationCode = editAll || com.cyvevex.digipass.sdk.utils.utilities.b_2.v(activationCode);
		boolean editEventCounter = editAll || com.cyvevex.digipass.sdk.utils.utilities.b_2.v(eventCounter);
		boolean editUserIdentifier = editAll || com.cyvevex.digipass.sdk.utils.utilities.b_2.v(userIdentifier);
		boolean editChallenge = editAll || com.cyvevex.digipass.sdk.utils.utilities.b_2.v(challenge);

		UserAccount user = AppContext.getAccount();

		// Serial number
		if (editSerialNumber) {
			// In the editable case, when this is not a first activation, the account's serial
			// number minus its first three characters is shown; on a first activation the
			// serialNumber argument is used. The maximum length is 7.
			String serialNumberValue = !user.isFirstActivation() ? user.getSerialNumber().substring(3) : serialNumber;
			builder.addItem(new InputField(9, activationScreen.getInputLabel("SerialNumber"), 7, false, false,
					!user.isFirstActivation(), serialNumberValue));
		} else if (prefilled) {
			// A read-only prefilled serial number keeps its length class: longer than 7 characters
			// gives a maximum of 10, so a length of 8 gives 10 and a length of 7 gives 7.
			int maxLength = serialNumber.length() > 7 ? 10 : 7;
			builder.addItem(new InputField(9, activationScreen.getInputLabel("SerialNumber"), maxLength, false, false,
					true, serialNumber));
		}

		// Activation password
		if (activationScreen.isActivationPasswordRequired()) {
			if (editActivationPassword) {
				// The activation password is added only when the screen requires one: editable
				// with no initial value, or read-only with the prefilled value.
				builder.addItem(new InputField(5, activationScreen.getInputLabel("ActivationPassword"), 40, false, false));
			} else if (prefilled) {
				builder.addItem(new InputField(5, activationScreen.getInputLabel("ActivationPassword"), 40, false, false,
						false, activationPassword));
			}
		}

		// Activation code
		if (editActivationCode) {
			// Both variants take their length from DeviceCapabilities and their fourth flag from
			// whether the account's activation code is not alphanumeric.
			builder.addItem(new InputField(3, activationScreen.getInputLabel("ActivationCode"),
					DeviceCapabilities.getActivationCodeLength(), !user.isActivationCodeAlphanumeric(), false));
		} else if (prefilled) {
			builder.addItem(new InputField(3, activationScreen.getInputLabel("ActivationCode"),
					DeviceCapabilities.getActivationCodeLength(), !user.isActivationCodeAlphanumeric(), false, false,
					activationCode));
		}

		// Password creation fields come after the activation code and before the event counter,
		// and they respect the skip setting.
		addPasswordCreationFieldsIfNeeded(builder, passwordStep, user.isPasswordCreationRequired(), user.getPasswordMaxLength());

		// Event reactivation counter
		if (activationScreen.getOfflineSettings().isEventCounterRequired()) {
			if (editEventCounter) {
				// The event reactivation counter, id 8, is capped at 91 characters and follows the
				// same alphanumeric rule as the activation code.
				builder.addItem(new InputField(8, activationScreen.getInputLabel("EventReactivationCounter"), 91,
						!user.isActivationCodeAlphanumeric(), false));
			} else if (prefilled) {
				builder.addItem(new InputField(8, activationScreen.getInputLabel("EventReactivationCounter"), 91,
						!user.isActivationCodeAlphanumeric(), false, false, eventCounter));
			}
		}

		// User identifier
		if (DeviceCapabilities.isUserIdentifierRequired()) {
			if (editUserIdentifier) {
				builder.addItem(new InputField(4, passwordStep.getInputLabel("UserIdentifier"), 40, false, false));
			} else if (prefilled || !hideUserIdentifier) {
				builder.addItem(new InputField(4, passwordStep.getInputLabel("UserIdentifier"), 40, false, false, false,
						userIdentifier));
			}
		}

		// Challenge
		if (DeviceCapabilities.isSignatureActivation() && DeviceCapabilities.isChallengeRequired()) {
			// The challenge is sized by the first data-field length of the crypto application at
			// the signature request's index. The activation context must provide a signature
			// request in this case.
			SignatureRequest signatureRequest = activationContext.getSignatureRequest();
			if (editChallenge) {
				builder.addItem(new InputField(11, signatureRequest.getInputLabel("Challenge"),
						user.getCryptoApplication(signatureRequest.getCryptoApplicationIndex()).getDataFieldLengths()[0],
						false, false));
			} else if (prefilled) {
				builder.addItem(new InputField(11, signatureRequest.getInputLabel("Challenge"),
						user.getCryptoApplication(signatureRequest.getCryptoApplicationIndex()).getDataFieldLengths()[0],
						false, false, false, challenge));
			}
		}

		// Add the action buttons.
		addActionButtons(builder, activationScreen);

		return builder;
	}

	// Password creation screen
	public static ScreenBuilder createPasswordCreationScreen(ActivationStep passwordStep) {
		// The plain password step alone drives this screen: creation fields when the account
		// requires them, then Back and OK.
		ScreenBuilder builder = createScreen(passwordStep);
		builder.setScreenId(28);

		UserAccount user = AppContext.getAccount();
		addPasswordCreationFields(builder, passwordStep, user.isPasswordCreationRequired(), user.getPasswordMaxLength());

		builder.addButton(new ActionButton(passwordStep.getButtonLabel("Back"), 0, true));
		builder.addButton(new ActionButton(passwordStep.getButtonLabel("OK"), 17));

		return builder;
	}

	// Offline activation screen
	public static ScreenBuilder createOfflineActivationScreen(ActivationContext activationContext) {
		// Delegates with every initial value null, so only the account and settings decide what
		// the fields contain.
		return createFilledOfflineActivationScreen(activationContext, null, null, null, null, null);
	}

	// Offline activation screen, with optional initial values
	public static ScreenBuilder createFilledOfflineActivationScreen(ActivationContext activationContext,
			String serialNumber, String activationCode, String eventCounter, String userIdentifier, String challenge) {
		ActivationScreen activationScreen = activationContext.getActivationScreen();
		MessageCatalog passwordStep = activationContext.getActivationStep();
		ScreenBuilder builder = createScreen(activationScreen);
		builder.setScreenId(9);

		UserAccount user = AppContext.getAccount();

		// Serial number
		String serialNumberValue;
		// The serial number is chosen in order: the caller's value when b_2.v is false for it,
		// then the account's serial number on a reactivation, and otherwise null.
		if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(serialNumber)) {
			serialNumberValue = serialNumber;
		} else if (!user.isFirstActivation()) {
			serialNumberValue = user.getSerialNumber();
			if (!activationScreen.getOfflineSettings().hasLongSerialNumber()) {
				// In the short format the first three characters are dropped, so a ten-character
				// serial number keeps its last seven, which fits the 7-character field below.
				serialNumberValue = serialNumberValue.substring(3);
			}
		} else {
			serialNumberValue = null;
		}
		// The long format allows 10 characters with the fourth argument false; the short one
		// allows 7 with it true. In both, the sixth flag is true exactly when this is not a first
		// activation.
		builder.addItem(activationScreen.getOfflineSettings().hasLongSerialNumber()
				? new InputField(9, activationScreen.getInputLabel("SerialNumber"), 10, false, false,
						!user.isFirstActivation(), serialNumberValue)
				: new InputField(9, activationScreen.getInputLabel("SerialNumber"), 7, true, false,
						!user.isFirstActivation(), serialNumberValue));

		// Activation code
		int activationCodeLength = DeviceCapabilities.getActivationCodeLength();
		// Unlike the form screen, the activation code field is always present here, with the
		// caller's value or null.
		builder.addItem(new InputField(3, activationScreen.getInputLabel("ActivationCode"), activationCodeLength,
				!user.isActivationCodeAlphanumeric(), false, false, activationCode));

		addPasswordCreationFieldsIfNeeded(builder, passwordStep, user.isPasswordCreationRequired(), user.getPasswordMaxLength());

		// Event reactivation counter
		if (activationScreen.getOfflineSettings().isEventCounterRequired()) {
			builder.addItem(new InputField(8, activationScreen.getInputLabel("EventReactivationCounter"), 91,
					!user.isActivationCodeAlphanumeric(), false, false, eventCounter));
		}

		// User identifier
		if (DeviceCapabilities.isUserIdentifierRequired()) {
			builder.addItem(new InputField(4, passwordStep.getInputLabel("UserIdentifier"), 40, false, false, false,
					userIdentifier));
		}

		// Challenge
		if (DeviceCapabilities.isSignatureActivation() && DeviceCapabilities.isChallengeRequired()) {
			SignatureRequest signatureRequest = activationContext.getSignatureRequest();
			builder.addItem(new InputField(11, signatureRequest.getInputLabel("Challenge"),
					user.getCryptoApplication(signatureRequest.getCryptoApplicationIndex()).getDataFieldLengths()[0],
					false, false, false, challenge));
		}

		// Add the action buttons.
		addActionButtons(builder, activationScreen);

		return builder;
	}

	// Online activation information screen
	public static ScreenBuilder createOnlineActivationInfoScreen(ActivationContext activationContext) {
		ActivationScreen activationScreen = activationContext.getActivationScreen();
		ScreenBuilder builder = createTextScreen(activationScreen.getOnlineSettings().getInfoPageId());
		builder.setScreenId(11);

		completeTextScreen(builder, activationScreen);

		return builder;
	}

	// Online activation screen
	public static ScreenBuilder createOnlineActivationScreen(ActivationScreen activationScreen) {
		// Passing true for every show flag and null values means only the online settings decide
		// which fields appear.
		return createFilledOnlineActivationScreen(activationScreen, true, true, true, null, null, null);
	}

	// Online activation screen, with optional initial values
	public static ScreenBuilder createFilledOnlineActivationScreen(ActivationScreen activationScreen,
			boolean showIdentifier, boolean showAuthorizationCode, boolean showActivationPassword, String identifier,
			String authorizationCode, String activationPassword) {
		ScreenBuilder builder = createScreen(activationScreen);
		builder.setScreenId(10);

		// A field appears only when the settings require it and the caller's show flag is true.
		// The ids are 7, 6 and 5, as on the loyalty sign-up screen.
		if (activationScreen.getOnlineSettings().isIdentifierRequired() && showIdentifier) {
			builder.addItem(new InputField(7, activationScreen.getInputLabel("Identifier"), 40, false, false, false,
					identifier));
		}
		if (activationScreen.getOnlineSettings().isAuthorizationCodeRequired() && showAuthorizationCode) {
			builder.addItem(new InputField(6, activationScreen.getInputLabel("AuthorizationCode"), 40, false, false,
					false, authorizationCode));
		}
		if (activationScreen.isActivationPasswordRequired() && showActivationPassword) {
			builder.addItem(new InputField(5, activationScreen.getInputLabel("ActivationPassword"), 40, false, false,
					false, activationPassword));
		}

		// Add the action buttons.
		addActionButtons(builder, activationScreen);

		return builder;
	}

	// Multi-user password creation screen
	public static ScreenBuilder createMultiUserPasswordScreen(ActivationStep passwordStep, String userIdentifier,
			boolean createPassword, int passwordLengthDisplayed) {
		ScreenBuilder builder = createScreen(passwordStep);
		builder.setScreenId(29);

		// Creation follows the createPassword argument and the caller's displayed length rather
		// than the account, and the skip setting is not consulted.
		addPasswordCreationFields(builder, passwordStep, createPassword, passwordLengthDisplayed);

		// Add the action buttons.
		if (CustomizationManager.getActiveSettings().getActivationListScreen().isMultiUserEnabled()
				&& !com.cyvevex.digipass.sdk.utils.utilities.b_2.v(userIdentifier)) {
			// Back is chosen when multi-user is enabled and b_2.v(userIdentifier) is false;
			// otherwise Cancel or Exit depends on canCancel.
			builder.addButton(new ActionButton(passwordStep.getButtonLabel("Back"), 0, true));
		} else if (DeviceCapabilities.canCancel()) {
			builder.addButton(new ActionButton(passwordStep.getButtonLabel("Cancel"), 0, true));
		} else {
			builder.addButton(new ActionButton(passwordStep.getButtonLabel("Exit"), 0, true));
		}
		builder.addButton(new ActionButton(passwordStep.getButtonLabel("OK"), 17));

		return builder;
	}

	// Activation user screen
	public static ScreenBuilder createActivationUserScreen(ActivationContext activationContext, String userIdentifier,
			boolean createPassword, int passwordLengthDisplayed, boolean showUserIdentifier) {
		ActivationScreen activationScreen = activationContext.getActivationScreen();
		MessageCatalog passwordStep = activationContext.getActivationStep();
		ScreenBuilder builder = createScreen(activationScreen);
		builder.setScreenId(12);

		// Here creation respects the skip setting, and the user identifier field appears only when
		// multi-user is enabled and the caller asks for it.
		addPasswordCreationFieldsIfNeeded(builder, passwordStep, createPassword, passwordLengthDisplayed);
		if (CustomizationManager.getActiveSettings().getActivationListScreen().isMultiUserEnabled() && showUserIdentifier) {
			builder.addItem(new InputField(4, passwordStep.getInputLabel("UserIdentifier"), 40, false, false, false,
					userIdentifier));
		}

		// Add the action buttons.
		addActionButtons(builder, activationScreen);

		return builder;
	}

	// Server time screen
	public static ScreenBuilder createServerTimeScreen() {
		MessageCatalog serverTime = CustomizationManager.getActiveSettings().getMainMenu().getServerTimeScreen();
		ScreenBuilder builder = createScreen(serverTime);
		builder.setScreenId(22);

		// Server time in milliseconds, from the shift in seconds
		long serverTimeMillis = System.currentTimeMillis() + InstanceManager.getInstance().getServerTimeShift() * 1000L;
		builder.addItem(new DateTimeItem(serverTime.getText("ServerTime"), serverTimeMillis));

		builder.addButton(new ActionButton(serverTime.getButtonLabel("Cancel"), 0, true));
		builder.addButton(new ActionButton(serverTime.getButtonLabel("OK"), 17));

		return builder;
	}

	// TDS details screen
	public static ScreenBuilder createTdsDetailsScreen(TransactionAction transactionData, TransactionItem message) {
		UserAccount user = AppContext.getAccount();
		ScreenBuilder builder = createScreen(transactionData);
		builder.setScreenId(8);

		// Password input if required
		if (DeviceCapabilities.isPasswordRequired()) {
			builder.addItem(new InputField(
					2,
					transactionData.getInputLabel("Password"),
					user.getPasswordMaxLength(),
					DeviceCapabilities.isPasswordNumeric(),
					true));
		}

		// Visible fields, each with its own style
		for (int i = 0; i < message.getFields().size(); i++) {
			// Fields are fetched by index on each pass, and hidden fields are skipped, so the item
			// count can be lower than the field count.
			TdsField field = message.getFields().get(i);
			if (!field.isHidden()) {
				ElementStyle detailsStyle = transactionData.getElementStyle("TDSDetails");
				TextElement fieldText = new TextElement(field.getText());
				// The TDSDetails base text style has the field's font style, text color and font
				// size set on it before it is attached to the field text.
				TextStyle textStyle = detailsStyle.getBaseStyle().getTextStyle();
				textStyle.setFontStyle(field.getFontStyle());
				textStyle.setTextColor(field.getTextColor());
				textStyle.setFontSize(field.getFontSize());
				fieldText.setStyle(textStyle);
				builder.addItem(new TextItem(null, fieldText));
			}
		}

		// Add the action buttons.
		builder.addButton(new ActionButton(transactionData.getButtonLabel("Cancel"), 0, true));
		// Cancel is always present; Accept and Deny (codes 30 and 31) replace OK only when
		// accept/deny is enabled.
		if (transactionData.isAcceptDenyEnabled()) {
			builder.addItem(new ActionPair(
					transactionData.getButtonLabel("Accept"),
					30,
					transactionData.getButtonLabel("Deny"),
					31));
		} else {
			builder.addButton(new ActionButton(transactionData.getButtonLabel("OK"), 17));
		}

		return builder;
	}

	// TDS password screen
	public static ScreenBuilder createTdsPasswordScreen(TransactionAction transactionData) {
		UserAccount user = AppContext.getAccount();
		ScreenBuilder builder = createScreen(transactionData);
		builder.setScreenId(7);

		// The password field is added in every case here, unlike the TDS details screen, where it
		// depends on isPasswordRequired.
		builder.addItem(new InputField(
				2,
				transactionData.getInputLabel("Password"),
				user.getPasswordMaxLength(),
				DeviceCapabilities.isPasswordNumeric(),
				true));

		builder.addButton(new ActionButton(transactionData.getButtonLabel("Cancel"), 0, true));
		builder.addButton(new ActionButton(transactionData.getButtonLabel("OK"), 17));

		return builder;
	}

	// TDS message list screen
	public static ScreenBuilder createTdsListScreen(TransactionAction transactionData, List<TransactionItem> messages) {
		ScreenBuilder builder = createScreen(transactionData);
		builder.setScreenId(13);

		ElementStyle listStyle = transactionData.getElementStyle("TDSList");
		// Message titles share the TDSList style and get ids i + 200, so the second message is
		// 201.
		for (int i = 0; i < messages.size(); i++) {
			MenuItemText messageTitle = new MenuItemText(messages.get(i).getTitle());
			messageTitle.setStyle(listStyle.getTextStyle());
			builder.addItem(new ListItem(messageTitle, i + 200));
		}

		builder.addButton(new ActionButton(transactionData.getButtonLabel("Back"), 0, true));
		builder.addButton(new ActionButton(transactionData.getButtonLabel("OK"), 23, true));

		return builder;
	}

	// TDS result screen
	public static ScreenBuilder createTdsResultScreen(TransactionAction transactionData, ServerResponse operationResult) {
		ScreenBuilder builder = createScreen(transactionData);
		builder.setScreenId(20);
		// The output settings come from getConfig, and the Action button with code 10 is added in
		// every case, after Back or Exit.
		addResultItems(builder, operationResult, transactionData, transactionData.getConfig());
		builder.addButton(new ActionButton(transactionData.getButtonLabel("Action"), 10));

		return builder;
	}

	// Unlock screen
	public static ScreenBuilder createUnlockScreen() {
		UserAccount user = AppContext.getAccount();
		MessageCatalog unlockScreen = CustomizationManager.getActiveSettings().getMainMenu().getUnlockScreen();
		ScreenBuilder builder = createScreen(unlockScreen);
		builder.setScreenId(19);

		// Password input if required
		if (DeviceCapabilities.isPasswordRequired()) {
			builder.addItem(new InputField(
					2,
					unlockScreen.getInputLabel("Password"),
					user.getPasswordMaxLength(),
					DeviceCapabilities.isPasswordNumeric(),
					true));
		}

		// Challenge, sized by the first activation item's crypto application
		if (DeviceCapabilities.isChallengeRequired()) {
			// The first activation item's signature request decides the crypto application. The
			// activation list must hold at least one item, or get(0) throws
			// IndexOutOfBoundsException.
			int cryptoApplicationIndex = CustomizationManager.getActiveSettings().getActivationListScreen()
					.getActivationItems().get(0).getSignatureRequest().getCryptoApplicationIndex();
			CryptoApplications.CryptoApplicationInfo cryptoApplication = AppContext.getAccount().getCryptoApplication(cryptoApplicationIndex);
			builder.addItem(new InputField(11, unlockScreen.getInputLabel("Challenge"), cryptoApplication.getDataFieldLengths()[0], false, false));
		}

		builder.addButton(new ActionButton(unlockScreen.getButtonLabel("Cancel"), 0, true));
		builder.addButton(new ActionButton(unlockScreen.getButtonLabel("OK"), 17));

		return builder;
	}

	//
	// Internal methods
	//

	private static ScreenBuilder createScreen(MessageCatalog catalog) {
		// Base for most screens: title and options come from the catalog, all colors from the
		// global ScreenStyle, and the secure flag is cleared. Callers that need a secure screen
		// set it afterward.
		ScreenBuilder builder = new ScreenBuilder();
		builder.setTitle(catalog.getTitle());
		builder.setScreenOptions(catalog.getScreenOptions());
		
		ScreenStyle screenDefaults = CustomizationManager.getActiveSettings().getSettings().getScreenStyle();
		builder.setTitleTextColor(screenDefaults.getTitleTextColor());
		builder.setTitleBackgroundColor(screenDefaults.getTitleBackgroundColor());
		builder.setBackgroundColor(screenDefaults.getBackgroundColor());
		builder.setButtonBackgroundColor(screenDefaults.getButtonBackgroundColor());
		builder.setTextColor(screenDefaults.getTextColor());
		builder.setListBackgroundColor(screenDefaults.getListBackgroundColor());
		builder.setButtonTextColor(screenDefaults.getButtonTextColor());
		builder.setListTextColor(screenDefaults.getListTextColor());

		builder.setSecureScreen(false);

		// The status bar color is applied only when FeatureFlags reports enabled; otherwise the
		// builder's own default is left in place.
		if (FeatureFlags.isEnabled()) {
			builder.setStatusBarColor(screenDefaults.getStatusBarColor());
		}

		return builder;
	}

	/**
	 * Standard pair: Cancel when canCancel, otherwise Exit, both with code 0 and the true flag,
	 * then OK with code 17. It is used by the loyalty sign-up and activation screens.
	 */
	private static void addActionButtons(ScreenBuilder builder, MessageCatalog catalog) {
		// Add the action buttons.
		if (DeviceCapabilities.canCancel()) {
			builder.addButton(new ActionButton(catalog.getButtonLabel("Cancel"), 0, true));
		} else {
			builder.addButton(new ActionButton(catalog.getButtonLabel("Exit"), 0, true));
		}
		builder.addButton(new ActionButton(catalog.getButtonLabel("OK"), 17));
	}

	/**
	 * Public entry point for text screens identified by a numeric title id instead of a catalog.
	 * It sets the text-screen flag and the same colors as createScreen, but no screen options and
	 * no status bar color. Callers add options themselves or through completeTextScreen.
	 */
	public static ScreenBuilder createTextScreen(int titleId) {
		ScreenBuilder builder = new ScreenBuilder();
		builder.setTextScreen(true);
		builder.setTitleId(titleId);

		ScreenStyle screenDefaults = CustomizationManager.getActiveSettings().getSettings().getScreenStyle();
		builder.setTitleTextColor(screenDefaults.getTitleTextColor());
		builder.setTitleBackgroundColor(screenDefaults.getTitleBackgroundColor());
		builder.setBackgroundColor(screenDefaults.getBackgroundColor());
		builder.setButtonBackgroundColor(screenDefaults.getButtonBackgroundColor());
		builder.setTextColor(screenDefaults.getTextColor());
		builder.setListBackgroundColor(screenDefaults.getListBackgroundColor());
		builder.setButtonTextColor(screenDefaults.getButtonTextColor());
		builder.setListTextColor(screenDefaults.getListTextColor());

		return builder;
	}

	/**
	 * Adds nothing when createPassword is false. Otherwise it adds a CreatePassword field with id
	 * 2 whose last two flags are the confirmation setting and its negation. When confirmation is
	 * required, a CreatePasswordConfirmation field with id 14 follows.
	 */
	private static void addPasswordCreationFields(ScreenBuilder builder, MessageCatalog catalog, boolean createPassword, int passwordLengthDisplayed) {
		if (createPassword) {
			builder.addItem(new InputField(
					2,
					catalog.getInputLabel("CreatePassword"),
					passwordLengthDisplayed,
					DeviceCapabilities.isPasswordNumeric(),
					DeviceCapabilities.isPasswordConfirmationRequired(),
					!DeviceCapabilities.isPasswordConfirmationRequired()));
			if (DeviceCapabilities.isPasswordConfirmationRequired()) {
				builder.addItem(new InputField(
						14,
						catalog.getInputLabel("CreatePasswordConfirmation"),
						passwordLengthDisplayed,
						DeviceCapabilities.isPasswordNumeric(),
						true));
			}
		}
	}

	/**
	 * Builds the base screen, then a banner section when the content has one, then a warning text
	 * when flagged. Callers append their own fields and buttons after these.
	 */
	private static ScreenBuilder createBannerScreen(MessageCatalog content, ScreenContent bannerContent) {
		ScreenBuilder builder = createScreen(content);

		builder.setSecureScreen(false);

		// Message
		if (bannerContent.hasBanner()) {
			List<TextPair> bannerDetail = new ArrayList<>();
			TextElement bannerMessage;

			// Content type 2 shows the free text in the FreeText style, and the detail list stays
			// empty.
			if (bannerContent.getContentType() == 2) {
				bannerMessage = TextBuilder.create(bannerContent.getFreeText(), content.getElementStyle("FreeText"));
			} else if (bannerContent.getContentType() == 0) {
				bannerMessage = TextBuilder.create(bannerContent.getTitle(), content.getElementStyle("Title"));
				ElementStyle bannerTitleKey = content.getElementStyle("Keys");
				ElementStyle bannerTitleValue = content.getElementStyle("Values");
				for (int i = 0; i < bannerContent.getValues().length; i++) {
					KeyValue authenticationValue = bannerContent.getValues()[i];
					TextElement catalogKey = TextBuilder.create(authenticationValue.getKey(), bannerTitleKey);
					TextElement catalogValue = TextBuilder.create(authenticationValue.getValue(), bannerTitleValue);
					bannerDetail.add(new TextPair(catalogKey, catalogValue));
				}
			} else {
				// Any other content type shows the title in the FreeText style, followed by a
				// newline and the announcement text, with no detail pairs.
				ElementStyle bannerTitle = content.getElementStyle("FreeText");
				bannerMessage = TextBuilder.create(bannerContent.getTitle(), bannerTitle);
				DisplayText announcement = bannerContent.getAnnouncement();
				bannerMessage.setText(bannerMessage.getText() + "\n" + announcement.getText());
			}
			// The section pairs a TextItem with a null id for the message with the detail list,
			// which is empty for every type except 0.
			builder.addItem(new SectionItem(new TextItem(null, bannerMessage), bannerDetail));
		}

		// Warning Message
		if (bannerContent.hasWarning()) {
			// The warning text comes from the catalog, not from the banner content, and is added
			// after the section.
			builder.addItem(new TextItem("WarningMessage", content.getText("WarningMessage")));
		}

		return builder;
	}

	private static void addPasswordCreationFieldsIfNeeded(ScreenBuilder builder, MessageCatalog catalog, boolean createPassword, int passwordLengthDisplayed) {
		// Password fields are added only when creation is requested and DeviceCapabilities does
		// not skip it; the plain helper checks neither of these.
		if (createPassword && !DeviceCapabilities.isPasswordCreationSkipped()) {
			addPasswordCreationFields(builder, catalog, createPassword, passwordLengthDisplayed);
		}
	}

	/**
	 * Shared tail of both login request builders. It sets screen id 46 itself, so callers pass a
	 * builder without one.
	 */
	private static ScreenBuilder completeLoginRequestScreen(DeviceAction loginScreen, ScreenBuilder builder) {
		// Fill in the placeholders of the message
		TextElement message = loginScreen.getText("TransactionAcceptRejectMessage").copy();
		// The three replacements run in turn on the same text: the instance name and user
		// identifier come from the selected token, and the service name from the action. A token
		// must be selected before this is called.
		message.setText(PlaceholderUtils.replace(
				message.getText(),
				"%_InstanceName_%",
				AbstractFlowManager.getInstance().getSelectedToken().getName()));
		message.setText(PlaceholderUtils.replace(
				message.getText(),
				"%_UserIdentifier_%",
				AbstractFlowManager.getInstance().getSelectedToken().getUserIdentifier()));
		message.setText(PlaceholderUtils.replace(
				message.getText(),
				"%_ServiceName_%",
				loginScreen.getServiceName()));

		builder.addItem(new TextItem("TransactionAcceptRejectMessage", message));

		builder.setScreenId(46);

		// Add action buttons.
		builder.addItem(new ActionPair(
				loginScreen.getButtonLabel("Accept"),
				30,
				loginScreen.getButtonLabel("Deny"),
				31));
		// Accept and Deny (codes 30 and 31) go in as an item, and Back is the only button.
		builder.addButton(new ActionButton(loginScreen.getButtonLabel("Back"), 0, true));

		return builder;
	}

	/**
	 * Shared by the transaction and TDS result screens. It sets the secure flag from output, then
	 * appends the result label and formatted value, the host code when b_2.v is false for it, the
	 * serial number when shown, a countdown of getDisplayDuration and finally Back or Exit.
	 */
	private static void addResultItems(ScreenBuilder builder, ServerResponse operationResult, MessageCatalog transactionData, OutputSettings output) {
		builder.setSecureScreen(output.isSecureScreen());

		// Transaction result.
		builder.addItem(new TextItem("ResultResponse", transactionData.getText("ResultResponse")));
		ElementStyle responseTitle = transactionData.getElementStyle("ResultResponse");
		// operationResult is read directly, so both result screens need a non-null response.
		String successCode = operationResult.getMessage();
		String maskedSuccessCode = output.isResponseFormatted() ? PlaceholderUtils.fill(successCode, output.getResponseFormat()) : successCode;
		TextElement maskedSuccessCodeCatalog = new TextElement(maskedSuccessCode);
		maskedSuccessCodeCatalog.setStyle(responseTitle.getTextStyle());
		if (CustomizationManager.getActiveSettings().getSettings().isClipboardCopyEnabled()) {
			TextElement clickCatalog = transactionData.getText("ClipboardCopyResponse");
			builder.addItem(new TextItem("dynamic_ResultResponse", maskedSuccessCodeCatalog, clickCatalog.getText()));
		} else {
			builder.addItem(new TextItem("dynamic_ResultResponse", maskedSuccessCodeCatalog));
		}

		// Error code.
		String errorCode = operationResult.getHostCode();
		if (!com.cyvevex.digipass.sdk.utils.utilities.b_2.v(errorCode)) {
			builder.addItem(new TextItem("ResultHostCode", transactionData.getText("ResultHostCode")));
			ElementStyle hostCodeTitle = transactionData.getElementStyle("ResultHostCode");
			String maskedErrorCode = output.isHostCodeFormatted() ? PlaceholderUtils.fill(errorCode, output.getHostCodeFormat()) : errorCode;
			TextElement maskedErrorCodeCatalog = new TextElement(maskedErrorCode);
			maskedErrorCodeCatalog.setStyle(hostCodeTitle.getTextStyle());
			if (CustomizationManager.getActiveSettings().getSettings().isClipboardCopyEnabled()) {
				TextElement clickCatalog = transactionData.getText("ClipboardCopyHostCode");
				builder.addItem(new TextItem("dynamic_ResultHostCode", maskedErrorCodeCatalog, clickCatalog.getText()));
			} else {
				builder.addItem(new TextItem("dynamic_ResultHostCode", maskedErrorCodeCatalog));
			}
		}

		// Serial number.
		if (output.isSerialNumberShown()) {
			// Unlike the signature and active-transaction screens, the serial number here offers a
			// clipboard variant with the ClipboardCopySerial text.
			String serialNumber = AppContext.getAccount().getSerialNumber();
			builder.addItem(new TextItem("SerialNumber", transactionData.getText("SerialNumber")));
			ElementStyle serialNumberTitle = transactionData.getElementStyle("SerialNumber");
			TextElement serialNumberCatalog = new TextElement(serialNumber);
			serialNumberCatalog.setStyle(serialNumberTitle.getTextStyle());
			if (CustomizationManager.getActiveSettings().getSettings().isClipboardCopyEnabled()) {
				TextElement clickCatalog = transactionData.getText("ClipboardCopySerial");
				builder.addItem(new TextItem("dynamic_SerialNumber", serialNumberCatalog, clickCatalog.getText()));
			} else {
				builder.addItem(new TextItem("dynamic_SerialNumber", serialNumberCatalog));
			}
		}

		// Timer.
		builder.addItem(new TimerItem(
				"ResultRemainingTime",
				transactionData.getText("ResultRemainingTime"),
				output.getDisplayDuration(),
				CustomizationManager.getActiveSettings().getSettings().getScreenStyle().getProgressColor()));

		// "Back" or "Exit" button.
		if (DeviceCapabilities.isSingleInstance() && DeviceCapabilities.isSingleOperation()
				&& !DeviceCapabilities.isMainMenuEnabled() && !DeviceCapabilities.hasPendingActivation()) {
			// Exit requires all four conditions: a single instance, a single operation, no main
			// menu and no pending activation. If any one fails, Back is shown.
			builder.addButton(new ActionButton(transactionData.getButtonLabel("Exit"), 0, true));
		} else {
			builder.addButton(new ActionButton(transactionData.getButtonLabel("Back"), 0, true));
		}
	}

	/**
	 * Copies the catalog's screen options onto a text screen and adds Back only when canCancel is
	 * true; otherwise no button is added here.
	 */
	private static void completeTextScreen(ScreenBuilder builder, MessageCatalog catalog) {
		builder.setScreenOptions(catalog.getScreenOptions());

		if (DeviceCapabilities.canCancel()) {
			builder.addButton(new ActionButton(catalog.getButtonLabel("Back"), 0, true));
		}
	}
}
