/*
 * Runs one transaction of the active profile from launch to a shown or sent response. The
 * constructor picks the transaction by index. launch either calls proceed or goes through
 * handleBack, and continueFlow sends the user to a disclaimer, a data-field entry screen or
 * straight to authentication. onAction dispatches on the host's current state value to the stage
 * handlers, which parse scanned challenges or read a PIN and then call performAuthentication. That
 * method collects and length-checks the data fields, optionally runs biometric authentication with
 * a PIN fallback, builds the response, and then either sends it or shows it. Data fields and the
 * response pass between steps through ContextDataManager, and the two flags change how
 * cancelCurrent leaves the flow.
 */
package com.cyvevex.dp4mobile.common.managers.controllers;

import com.cyvevex.dp4mobile.common.exceptions.ControllerException;
import com.cyvevex.dp4mobile.common.exceptions.FakeException;
import com.cyvevex.dp4mobile.common.managers.AbstractFlowManager;
import com.cyvevex.dp4mobile.common.managers.AppContext;
import com.cyvevex.dp4mobile.common.managers.ChallengeParser;
import com.cyvevex.dp4mobile.common.managers.CustomizationManager;
import com.cyvevex.dp4mobile.common.managers.PinFallbackManager;
import com.cyvevex.dp4mobile.common.managers.PinManager;
import com.cyvevex.dp4mobile.common.managers.BiometricSuppression;
import com.cyvevex.dp4mobile.common.managers.ResponseProcessor;
import com.cyvevex.dp4mobile.common.managers.ContextDataManager;
import com.cyvevex.dp4mobile.common.managers.tasks.BackgroundTask;
import com.cyvevex.dp4mobile.common.managers.tasks.InternalValidationTask;
import com.cyvevex.dp4mobile.common.models.xml.templates.ResponseTemplate;
import com.cyvevex.dp4mobile.common.models.profile.transactions.DataFieldDefinition;
import com.cyvevex.dp4mobile.common.models.customization.transactions.Transaction;
import com.cyvevex.dp4mobile.common.models.screens.DeviceCapabilities;
import com.cyvevex.dp4mobile.common.models.screens.items.AlertModel;
import com.cyvevex.dp4mobile.common.models.screens.ScreenFactory;
import com.cyvevex.dp4mobile.common.utils.DataFieldUtils;
import com.cyvevex.dp4mobile.common.utils.PlaceholderUtils;
import com.cyvevex.dp4mobile.common.utils.UserAccount;

import app.flow.FlowHost;
import core.mobile.auth.response.model.ServerResponse;
import sdk.core.otp.generation.model.CryptoApplications;

import java.util.Hashtable;
import java.util.Map;

public class ResponseFlowController extends BaseController {
	/**
	 * Both this and transaction are set once in init and never change afterwards.
	 */
	private int actionIndex;
	private Transaction transaction;

	/**
	 * Set only in sendResponse when internal validation starts; while true, cancelCurrent resets
	 * and navigates home just as it does in state 17.
	 */
	private boolean waitingForValidation = false;
	/**
	 * Set when a FakeException is caught in performAuthentication; afterwards a cancel in state 0
	 * calls showHome with false instead of true.
	 */
	private boolean fakeRejected = false;

	/**
	 * The action index picks the transaction from the active profile, so it must be a valid
	 * position in that profile's transaction list.
	 */
	public ResponseFlowController(FlowHost srcView, int actionIndex) {
		super(srcView);
		this.init(srcView, actionIndex);
	}

	@Override
    protected void handleBack() {
		try {
			// The transaction screen is reopened with the data fields backed up at the signature
			// step when the transaction needs input or its static response contains the user
			// identifier tag; with no backup it falls back to the base class, and otherwise the
			// static response is shown directly.
			if (transaction.requiresInput() || containsUserIdentifier(ResponseProcessor.createStaticResponse(transaction))) {
				String[] dataFields = (String[]) ContextDataManager.retrieve(ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.UNDEFINED, ContextDataManager.FlowStep.SIGNATURE_BACKUP);
				if (dataFields != null) {
			        this.host.launchView(ScreenFactory.createTransactionScreen(transaction, dataFields, false));
				} else {
					super.handleBack();
				}
			} else {
				this.resetView();
				AbstractFlowManager.getInstance().displayResponse(ResponseProcessor.createStaticResponse(transaction));
			}
		} catch (ControllerException ce) {
			this.host.showAlertDialog(new AlertModel(ce));
			this.resetView();
		}
	}

	@Override
	public void launch() {
		// Only a PIN-at-start device with a PIN-required transaction calls proceed; every other
		// combination goes through handleBack.
		if ((DeviceCapabilities.isPinAtStart() && transaction.isPinRequired())) {
			this.proceed();
		} else {
	        this.handleBack();
        }
	}

	@Override
	public void cancelCurrent() {
		// Nothing is done while the flow manager's active flag is set.
		if (!AbstractFlowManager.getInstance().active) {
			// State 17 or a pending internal validation resets and navigates home, state 1 only
			// resets, state 0 shows home, and any other state is left to the base class.
			if (this.host.getCurrentStateValue() == 17 || waitingForValidation) {
				this.resetView();
				try {
					AbstractFlowManager.getInstance().navigateHome();
				} catch (ControllerException ce) {
			        this.host.showAlertDialog(new AlertModel(ce));
		        }
			} else if (this.host.getCurrentStateValue() == 1) {
        		this.resetView();
        	} else if (this.host.getCurrentStateValue() == 0) {
        		this.resetView();
        		try {
        			AbstractFlowManager.getInstance().showHome(!this.fakeRejected);
    			} catch (ControllerException ce) {
    		        this.host.showAlertDialog(new AlertModel(ce));
    	        }
        	} else {
        		super.cancelCurrent();
        	}
        }
	}

	@Override
    protected void abortFlow() throws ControllerException {
		this.resetView();
		AbstractFlowManager.getInstance().navigateHome();
	}

	@Override
    public void onAction(int iAction) {
		try {
			// Only states 6, 17 and 18 react to actions; in any other state the action is ignored.
			switch (this.host.getCurrentStateValue()) {
		        case 6:
		        	this.handleStage6(iAction);
		        	break;
		        case 17:
		        	this.handleStage17(iAction);
		        	break;
	            case 18:
	            	this.handleStage18(iAction);
	                break;
	            default:
	                break;
			}
        } catch (ControllerException ce) {
        	// An alert for the camera-permission key is built with the extra true argument; every
        	// other key gets the plain alert.
        	if (ce.getKey() == "CameraPermissionRequired") {
        		this.host.showAlertDialog(new AlertModel(ce, true));
        	} else {
        		this.host.showAlertDialog(new AlertModel(ce));
        	}
        }
	}

	@Override
    protected void continueFlow() throws ControllerException {
        // A transaction without input shows its static response at once; otherwise a scanning
        // transaction starts with the disclaimer, a transaction needing review or entry opens the
        // entry screen, and the rest authenticate with no PIN.
        if (transaction.requiresInput()) {
            if (DeviceCapabilities.usesScanner(transaction)) {
	            this.host.launchView(ScreenFactory.createDisclaimerScreen(transaction));
            } else if (DeviceCapabilities.isDataFieldReviewEnabled() || DeviceCapabilities.requiresDataFieldEntry(transaction)) {
				AbstractFlowManager.getInstance().startIdleTimer();

				// Values preloaded from autolaunch pre-fill the entry screen, and a non-null array
				// also sets the screen's autolaunch-with-values flag.
				final String[] predefinedDfValues = (String[]) ContextDataManager.getDataFromOrigin(ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);
				final boolean isGuiAutolaunchWithValues = predefinedDfValues != null;

				this.host.launchView(ScreenFactory.createTransactionScreen(transaction, predefinedDfValues, isGuiAutolaunchWithValues));
			} else {
				this.performAuthentication(null);
            }
        } else {
        	this.resetView();
        	AbstractFlowManager.getInstance().displayResponse(ResponseProcessor.createStaticResponse(transaction));
        }
	}

	public int getActionIndex() {
		return this.actionIndex;
	}

	/**
	 * Reads one input per data field from ids counting up from 100; with three fields this reads
	 * inputs 100, 101 and 102, the same ids performAuthentication reads for entry-screen fields.
	 */
	public String[] getPlaceholderValues() {
		final CryptoApplications.CryptoApplicationInfo accountDescriptor = AppContext.getAccount().getCryptoApplication(this.transaction.getApplicationName());
		String[] placeholderValues = new String[accountDescriptor.getDataFieldCount()];
		for (int i = 0; i < accountDescriptor.getDataFieldCount(); i++) {
			placeholderValues[i] = this.host.getInputValue(100 + i);
		}
		return placeholderValues;
	}

	public boolean requiresDataFields() {
		// True only when the application has at least one data field and the transaction uses
		// neither the scanner nor autofill.
		return AppContext.getAccount().getCryptoApplication(this.transaction.getApplicationName()).getDataFieldCount() > 0 && !DeviceCapabilities.usesScanner(this.transaction) && !DeviceCapabilities.usesAutoFill(this.transaction);
	}

	private void init(FlowHost srcView, int iActionIndex) {
		this.actionIndex = iActionIndex;

		// The index must fall inside the active settings' action list, and the item at that index
		// must be a Transaction or the cast fails.
		this.transaction = (Transaction) CustomizationManager.getActiveSettings().getActions().getItems().get(iActionIndex);
	}

	private void handleStage6(int iAction) throws ControllerException {
    	// Action 9 restarts the flow, action 0 goes back, and every other action authenticates.
    	if (iAction == 9) {
	    	this.resetView();
	    	AbstractFlowManager.getInstance().restartFlow();
		} else if (iAction == 0) {
			// Direct launch, scanning transactions and disabled back navigation leave for home
			// instead of returning to the previous view.
			if (DeviceCapabilities.isDirectLaunch() || DeviceCapabilities.usesScanner(this.transaction) || !DeviceCapabilities.isBackNavigationEnabled()) {
        		this.resetView();
        		AbstractFlowManager.getInstance().navigateHome();
        	} else {
                this.host.launchPreviousView();
        	}
	    } else {
	    	// With biometrics enabled an empty string is passed; performAuthentication then
	    	// replaces it with the biometric or fallback PIN unless biometrics are suppressed, in
	    	// which case the empty string goes on to buildResponse.
	    	if (DeviceCapabilities.isBiometricEnabled()) {
	    		this.performAuthentication("");
			} else {
				this.performAuthentication(this.host.getInputValue(2));
			}
	    }
	}

	private void handleStage17(int iAction) throws ControllerException {
		if (iAction == 0) {
	    	this.resetView();
	    	AbstractFlowManager.getInstance().navigateHome();
		} else {
			// Input 12 carries the raw field text, and input 15 must hold an integer string, since
			// Integer.parseInt throws NumberFormatException otherwise.
			final String fieldValues = this.host.getInputValue(12);
			final int formatFlag = Integer.parseInt(this.host.getInputValue(15));

			final CryptoApplications.CryptoApplicationInfo accountDescriptor = AppContext.getAccount().getCryptoApplication(this.transaction.getApplicationName());
			final boolean isMultiDataField = accountDescriptor.getDataFieldCount() > 1;

			Hashtable<String, String> challengeValues = ChallengeParser.parse(fieldValues, formatFlag, this.transaction, isMultiDataField);

			// Validation runs before anything is stored, so an invalid scan leaves the stored
			// SCANNER data untouched.
			this.validateChallengeFields(challengeValues);

			String[] dataFields = new String[accountDescriptor.getDataFieldCount()];

			// A CHALLENGE key fills only the first data field; in the other case each missing DTF
			// key leaves its field null.
			if (challengeValues.containsKey("CHALLENGE")) {
				dataFields[0] = challengeValues.get("CHALLENGE");
			} else {
				for (int i = 0; i < accountDescriptor.getDataFieldCount(); i++) {
					dataFields[i] = challengeValues.get("DTF" + (i + 1));
				}
			}

			// Stored with the SCANNER origin, so performAuthentication later reads source-1 fields
			// from this array.
			ContextDataManager.storeDataWithOrigin(dataFields, ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.SCANNER);

			// Unlike continueFlow, editable data fields also force the entry screen here.
			final boolean isManualEntryRequired = DeviceCapabilities.isDataFieldReviewEnabled() || this.transaction.hasEditableDataFields() || DeviceCapabilities.requiresDataFieldEntry(this.transaction);

			if (isManualEntryRequired) {
				AbstractFlowManager.getInstance().startIdleTimer();
				this.host.launchView(ScreenFactory.createTransactionScreen(this.transaction, dataFields, false));
			} else {
				this.performAuthentication(null);
			}
		}
	}

	/**
	 * Rejects a scan whose values do not match the transaction's data field definitions; every
	 * rejection throws ImageInvalid with the transaction's error text.
	 */
	private void validateChallengeFields(Hashtable<String, String> challengeValues) throws ControllerException {
		// Scanned values keyed by data field index
		Hashtable<Integer, String> indexedValues = new Hashtable<>();

		int challengeCount = 0;
		if (challengeValues.containsKey("CHALLENGE")) {
			indexedValues.put(0, challengeValues.get("CHALLENGE"));
			challengeCount = 1;
		} else {
			// Only DTF1 to DTF8 are looked for, and challengeCount becomes the highest present
			// index plus one, so DTF1 and DTF3 give a count of 3 even though only two values are
			// present.
			for (int i = 0; i < 8; i++) {
				if (challengeValues.containsKey("DTF" + (i + 1))) {
					indexedValues.put(i, challengeValues.get("DTF" + (i + 1)));
					challengeCount = i + 1;
				}
			}
		}

		final UserAccount userAccount = AppContext.getAccount();
		final int dataFieldCount = userAccount.getCryptoApplication(this.transaction.getApplicationName()).getDataFieldCount();

		// For example, a count of 3 against an application with two data fields is rejected.
		if (challengeCount > dataFieldCount) {
			throw new ControllerException("ImageInvalid", this.transaction.getError("ImageInvalid").getText());
		}

		DataFieldDefinition[] dfDefs = this.transaction.getDataFieldDefinitions();

		for (int i = 0; i < dataFieldCount; i++) {
			// A field with source 1 must have a scanned value and any other field must not; with
			// field index 1 at source 0, a present DTF2 fails.
			if ((dfDefs[i].getSource() != 1 && indexedValues.containsKey(i))
					|| (dfDefs[i].getSource() == 1 && !indexedValues.containsKey(i))) {
				throw new ControllerException("ImageInvalid", this.transaction.getError("ImageInvalid").getText());
			}

			if (indexedValues.containsKey(i)) {
				String specificChallengeValue = indexedValues.get(i);
				if (DataFieldUtils.isInvalidValue(this.transaction, userAccount, i, specificChallengeValue)) {
					throw new ControllerException("ImageInvalid", this.transaction.getError("ImageInvalid").getText());
				}
			}
		}
    }

	/**
	 * Action 10 re-sends the response and data fields that performAuthentication stored; 9
	 * restarts, 29 shows home with false, and anything else goes back or home.
	 */
	private void handleStage18(int iAction) throws ControllerException {
		if (iAction == 10) {
			ServerResponse response = (ServerResponse) ContextDataManager.get(ContextDataManager.Type.RESPONSE);
			String[] dataFields = (String[]) ContextDataManager.get(ContextDataManager.Type.DATA_FIELDS);
			this.sendResponse(response.getMessage(), dataFields);
		} else if (iAction == 9) {
			this.resetView();
			AbstractFlowManager.getInstance().restartFlow();
		} else if (iAction == 29) {
			this.resetView();
			AbstractFlowManager.getInstance().showHome(false);
		} else {
    		// Going back is allowed only when response-back and back navigation are both enabled
    		// and the flow did not start by autolaunch or deep link.
    		if (DeviceCapabilities.isResponseBackEnabled() && DeviceCapabilities.isBackNavigationEnabled() && !DeviceCapabilities.isAutoLaunch() && !DeviceCapabilities.isDeepLink()) {
        		this.host.launchPreviousView();
    		} else {
    			this.resetView();
    			AbstractFlowManager.getInstance().navigateHome();
    		}
	    }
	}

	/**
	 * Collects and length-checks the data fields, resolves the PIN and builds the response; a
	 * FakeException from the biometric step ends in cancelCurrent instead of reaching the caller.
	 */
	private void performAuthentication(String enteredPin) throws ControllerException{
		try {
			final UserAccount userAccount = AppContext.getAccount();
			final CryptoApplications.CryptoApplicationInfo digipassDescriptor = userAccount.getCryptoApplication(this.transaction.getApplicationName());
			final int dataFieldCount = digipassDescriptor.getDataFieldCount();

			// Data fields preloaded by autolaunch take precedence and skip collection; with zero
			// data fields checkedDataFields stays null.
			String[] dataFields = (String[]) ContextDataManager.getDataFromOrigin(ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.AUTOLAUNCH);
			String[] checkedDataFields = null;
			if (dataFieldCount > 0) {
				if (dataFields == null) {
					final String[] scannedValues = (String[]) ContextDataManager.getDataFromOrigin(ContextDataManager.Type.DATA_FIELDS, ContextDataManager.Origin.SCANNER);
					final DataFieldDefinition[] dfDefs = this.transaction.getDataFieldDefinitions();
					String[] collectedValues = new String[dataFieldCount];

					// Each data field is taken from the scan, the entry screen or a generated value
					for (int i = 0; i < dataFieldCount; i++) {
						if (dfDefs[i].getSource() == 1) {
							collectedValues[i] = scannedValues[i];
						} else if (dfDefs[i].getSource() == 0) {
							collectedValues[i] = this.host.getInputValue(100 + i);
						} else if (dfDefs[i].getType() == 0) {
							collectedValues[i] = PlaceholderUtils.replace(AbstractFlowManager.getInstance().getVersion(), ".", "");
						} else if (dfDefs[i].getType() == 2) {
							// Drops the first three characters of the serial number, so
							// "ABC1234567" yields "1234567"; a serial shorter than three
							// characters makes substring throw.
							collectedValues[i] = userAccount.getSerialNumber().substring(3);
						} else if (dfDefs[i].getType() == 3) {
							collectedValues[i] = "" + userAccount.getSequenceNumber();
						} else if (dfDefs[i].getType() == 1) {
							// The root status value 2 gives "1"; every other value gives "0".
							collectedValues[i] = AbstractFlowManager.getInstance().getRootStatus() == 2 ? "1" : "0";
						}
					}
					dataFields = collectedValues;
				}

				// A null field counts as length 0, so a missing value fails any minimum above 0;
				// with field index 0, a minimum of 6 and "1234", the tag becomes
				// DataField1TooShort and %_MinLength_% in the message becomes 6.
				for (int i = 0; i < dataFieldCount; i++) {
					int length;

					int minLength = DataFieldUtils.getMinLength(this.transaction, userAccount, i);
					int maxLength = DataFieldUtils.getMaxLength(this.transaction, userAccount, i);

					if (dataFields[i] == null) {
						length = 0;
					} else {
						length = dataFields[i].length();
					}

					if (length < minLength) {
						String tag = "DataField{X}TooShort".replace("{X}", "" + (i + 1));
						String message = this.transaction.getError(tag).getText().replace("%_MinLength_%", "" + minLength);
						throw new ControllerException(tag, message);
					} else if (length > maxLength) {
						throw new ControllerException("InternalError", this.transaction.getError("InternalError").getText());
					}
				}
				checkedDataFields = dataFields;
			}

			String pin = enteredPin;

			if (DeviceCapabilities.isBiometricEnabled() && !BiometricSuppression.isSuppressed()) {
				String description, fallbackDescription, errorMessage;

				if (DeviceCapabilities.getBiometricType() == 0) {
					description = this.transaction.getMessage("BiometricFingerprintRecognitionDescriptionMessage").getText();
					fallbackDescription = this.transaction.getMessage("BiometricFingerprintRecognitionFallbackDescriptionMessage").getText();
					errorMessage = this.transaction.getError("BiometricFingerprintRecognitionAuthenticationFailed").getText();
				} else {
					description = this.transaction.getMessage("BiometricFaceRecognitionDescriptionMessage").getText();
					fallbackDescription = this.transaction.getMessage("BiometricFaceRecognitionFallbackDescriptionMessage").getText();
					errorMessage = this.transaction.getError("BiometricFaceRecognitionAuthenticationFailed").getText();
				}

				final String fallbackTitle = this.transaction.getLabel("Fallback").getText();

				// The PIN fallback is offered only when security settings enable it and a
				// non-empty PIN is stored for this serial number.
				boolean pinFallbackActivated = CustomizationManager.getActiveSettings().getSecuritySettings().isPinFallbackEnabled() && PinManager.getInstance().getPin(userAccount.getSerialNumber()) != null && !PinManager.getInstance().getPin(userAccount.getSerialNumber()).isEmpty();

				Map.Entry<Integer, String> entry = PinManager.getInstance().authenticate(description, DeviceCapabilities.getBiometricType(),
						this.transaction.getLabel("Cancel").getText(), errorMessage, fallbackTitle, pinFallbackActivated);
				// Result key 1 throws a ControllerException and key 2 a FakeException, key 3 opens
				// the PIN fallback dialog, and any other key uses the stored PIN.
				if (entry.getKey() == 1) {
					throwBiometricError(errorMessage, entry);
					return;
				} else if (entry.getKey() == 2) {
					throw new FakeException();
				} else if (entry.getKey() == 3) {
					entry = PinFallbackManager.getInstance().showPinFallbackDialog(fallbackDescription, this.transaction.getLabel("Cancel").getText(),
							this.transaction.getLabel("OK").getText(), userAccount.getRetries());
					if (entry.getKey() == 1) {
						throwBiometricError(errorMessage, entry);
					} else if (entry.getKey() == 2) {
						throw new FakeException();
					}

					// The fallback dialog's value becomes the PIN once its key is neither 1 nor 2.
					pin = entry.getValue();
				} else {
					pin = PinManager.getInstance().getPin(userAccount.getSerialNumber());
					// The stored PIN is handed to BiometricSuppression.storeFallback after a
					// successful biometric result.
					BiometricSuppression.storeFallback(pin);
				}
			}

			final ServerResponse response = ResponseProcessor.buildResponse(this.transaction, this.transaction.getApplicationName(), pin, checkedDataFields, this.transaction.isPinRequired());

			// A response that is not displayed is sent at once; a displayed one is optionally
			// stored so action 10 in state 18 can send it later.
			if (!this.transaction.getResponseSettings().isResponseDisplayed()) {
				this.sendResponse(response.getMessage(), checkedDataFields);
			} else {
				if (this.transaction.getResponseSettings().isResponseStored()) {
					ContextDataManager.put(response, ContextDataManager.Type.RESPONSE);
					// The data fields of this response replace older ones; none (null) removes them, so
					// a send from the response screen never reads back another transaction's fields.
					ContextDataManager.put(checkedDataFields, ContextDataManager.Type.DATA_FIELDS);
				}

				// The result screen is launched only while a host is attached.
				if (this.host != null) {
					this.host.launchView(ScreenFactory.createTransactionResultScreen(this.transaction, response));
				}
			}
		} catch (FakeException e) {
			// The flag is set before cancelCurrent so that, in state 0, home is shown with false.
			this.fakeRejected = true;
			this.cancelCurrent();
		}
	}

	private void sendResponse(String cryptogram, String[] dataFields) throws ControllerException {
		ResponseTemplate responseTemplate = ResponseProcessor.createResponse(this.transaction, cryptogram, dataFields);

		// With internal validation the template goes to InternalValidationTask behind a wait
		// screen, and the flag keeps a cancel heading home; otherwise it is displayed and the view
		// reset.
		if (this.transaction.getResponseSettings().isInternalValidation()) {
			this.waitingForValidation = true;
			BackgroundTask waitController = new InternalValidationTask(this.host, this.transaction, responseTemplate);
			String waitMessage = this.transaction.getMessage("InternalValidationWaitMessage").getText();
			waitController.showWaitScreen(InternalValidationTask.class.getName(), waitMessage, "InternalValidationWaitMessage");
		} else {
			AbstractFlowManager.getInstance().displayResponse(responseTemplate);
			this.resetView();
		}
	}

	protected static boolean containsUserIdentifier(ResponseTemplate template) {
		// The tag list has a single entry, so the result is true only when the template content
		// contains the literal %_UserIdentifier_%.
		String[] tags = new String[]{"%_UserIdentifier_%"};

		for (int i = 0; i < tags.length; i++) {
			if (template.getContent().indexOf(tags[i]) != -1) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Never returns normally: depending on b_2.v for the entry's value, it throws either the fixed
	 * fingerprint key with the given message or an exception built from the entry's value.
	 */
	private void throwBiometricError(String errorMessage, Map.Entry<Integer, String> entry) throws ControllerException {
		if (com.cyvevex.digipass.sdk.utils.utilities.b_2.v(entry.getValue())) {
			throw new ControllerException("BiometricFingerprintRecognitionAuthenticationFailed", errorMessage);
		} else {
			throw new ControllerException(entry.getValue());
		}
	}

}
