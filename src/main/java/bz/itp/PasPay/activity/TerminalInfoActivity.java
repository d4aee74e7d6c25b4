/*
 * Lets the user enter an amount and pay the terminal passed in through the intent, then runs a
 * payment, confirm or reversal exchange with the web service. onCreate copies the TerminalInfo
 * extra into transactionRequest and merchant, and initialize wires the amount field and the pay
 * button. onPaymentClick checks the minimum amount and calls sendPayment, which builds the PIN
 * block and MAC, stores a PaymentRequest row and sends the request. Replies arrive in onResult
 * (SOAP object) or onResponse (plain string), which split on "•" and branch on the request type; a
 * successful Payment sends a Confirm, codes -96 and -1 send a Reverse, and a successful Confirm
 * shows the receipt. The same callbacks handle the acceptor-list refresh and the favourite toggle,
 * and the fields transactionRequest, paymentRequest, traceData, receiptText and confirmReference
 * carry state from one step to the next.
 */
package bz.itp.PasPay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import bz.itp.PasPay.PasPayDatabaseHelper;
import bz.itp.PasPay.SoapCallback;
import bz.itp.PasPay.base.BaseActivity;
import bz.itp.PasPay.classes.CryptoHelper;
import bz.itp.PasPay.classes.DialogHelper;
import bz.itp.PasPay.classes.MyEditText;
import bz.itp.PasPay.classes.RequestEncoder;
import bz.itp.PasPay.classes.ResponseValidator;
import bz.itp.PasPay.classes.ServiceCaller;
import bz.itp.PasPay.classes.TerminalInfo;
import bz.itp.PasPay.classes.TextHolder;
import bz.itp.PasPay.classes.TransactionRecord;
import bz.itp.PasPay.classes.customObject.PaymentParams;
import bz.itp.PasPay.classes.customObject.PaymentRequest;
import bz.itp.PasPay.classes.model.MessageStatus;
import bz.itp.PasPay.classes.model.RequestType;
import bz.itp.PasPay.classes.network.ResponseListener;
import bz.itp.PasPay.classes.network.WebServiceCaller;
import bz.itp.PasPay.ui.main.MainTabActivity;
import bz.itp.PasPay.utils.AppUtils;
import bz.itp.PasPay_ITP.R;

import com.mikhaellopez.circularimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class TerminalInfoActivity extends BaseActivity implements SoapCallback, ResponseListener {

	EditText amountInput;
	Button paymentButton;
	/**
	 * Built in onCreate from the TerminalInfo extra, with the acceptor id stored as its bank name;
	 * favourite lookups and the favourite request use that value. It stays null when the intent
	 * carries no terminalInfo extra.
	 */
	TransactionRecord merchant;
	/**
	 * Second item of the inflated menu; the favourite reply handler uses it to roll the star icon
	 * back when the server rejects the change.
	 */
	MenuItem favouriteMenuItem;
	/**
	 * Gets acceptor id and terminal code in onCreate and the amount in sendPayment; payment,
	 * confirm, reversal and both MAC builders all read it.
	 */
	private PaymentParams transactionRequest = new PaymentParams();
	/**
	 * Holds the timestamp taken for the current payment; the payment MAC, the payment call, the
	 * reversal and the confirm MAC all reuse it, so a reversal or confirm must follow the payment
	 * that set it.
	 */
	TextHolder traceData = new TextHolder("");
	private CryptoHelper cryptoHelper = new CryptoHelper();
	/**
	 * Row written to the database: inserted with status Send before the payment call, then updated
	 * to Fail on a rejected reply or persisted as Success once the user closes the success dialog.
	 */
	private PaymentRequest paymentRequest = new PaymentRequest();
	/**
	 * Re-entry guard: setText inside onTextChanged fires the watcher again, and this flag stops
	 * the nested call from reformatting a second time.
	 */
	boolean isFormattingAmount;
	/**
	 * Taken from TerminalInfo in onCreate and used twice in the profile image path.
	 */
	String userId = "";
	/**
	 * Built when the payment reply succeeds and shown later, under the date, in the
	 * confirm-success dialog.
	 */
	private String receiptText;
	/**
	 * Current star state; flipped at once on a menu tap and flipped back if the server reply
	 * reports failure.
	 */
	boolean isFavourite = false;

	// key used for MAC generation
	byte[] macKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	// key used for PIN block encryption
	byte[] cipherKey = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
	/**
	 * Signature over trace number, RRN, date and amount, made on payment success and handed to the
	 * success dialog.
	 */
	private String confirmReference;


	/**
	 * Must run after setContentView, since it looks up views; it also fills the shared helpers
	 * (prefs, dialogs, callers, database) that every later method uses.
	 */
	private void initialize() {
		prefs = getSharedPreferences("OfflineData", MODE_PRIVATE);
		prefsEditor = prefs.edit();
		serviceHelper = new DialogHelper(this);
		serviceCaller = new ServiceCaller(this);
		webServiceCaller = new WebServiceCaller(this);
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		databaseHelper = new PasPayDatabaseHelper(this);

		TextView tvTitle = findViewById(R.id.tvTitle);
		tvTitle.setText(R.string.payment);

		paymentButton = findViewById(R.id.btnPayment);
		paymentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPaymentClick();
			}
		});
		// Final so the anonymous watcher below can update the label shown beside the amount field.
		final TextView amountLabel = findViewById(R.id.tvAmount);
		amountInput = findViewById(R.id.etAmount);
		amountInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only inputs longer than three characters, commas included, are reformatted:
				// "1234" is stripped of commas and passed to AppUtils.addThousandSeparators, while
				// "123" is left as typed.
				if (!s.toString().isEmpty() && s.toString().length() > 3) {
					if (!isFormattingAmount) {
						// The flag is raised before setText because setText re-enters this method;
						// the nested call skips formatting but still runs the button and label
						// updates below.
						isFormattingAmount = true;
						String newFormatAmount = AppUtils.addThousandSeparators(s.toString().replaceAll(",", ""));
						amountInput.setText(newFormatAmount);
						// setText moves the cursor, so it is placed back at the end to let typing
						// continue naturally.
						amountInput.setSelection(amountInput.length());
						isFormattingAmount = false;
					}
				}
				// An empty field disables payment, which also keeps onPaymentClick from parsing an
				// empty string in normal use.
				paymentButton.setEnabled(!s.toString().isEmpty());
				amountLabel.setText(amountInput.getText());
				// The label falls back to "0" rather than showing nothing when the field is
				// cleared.
				if (amountLabel.getText().toString().isEmpty()) {
					amountLabel.setText("0");
				}
			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

	}

	/**
	 * Assembles and sends one payment: card data comes from BaseActivity.creditNumber and prefs,
	 * the crypto steps write into TextHolder outputs and report errors through messageText, and
	 * any thrown error is shown in a dialog instead of sending.
	 */
	private void sendPayment() {
		try {
			TextHolder messageText = new TextHolder("");
			TextHolder encryptedPinBlock = new TextHolder("");
			TextHolder macText = new TextHolder("");
			TextHolder encryptedTrackII = new TextHolder("");
			TextHolder additionalData = new TextHolder("");

			String trackII = BaseActivity.creditNumber;
			String crdSeqNo = prefs.getString("prm_crdt_c", "");
			String crdExp = prefs.getString("prm_crdt_e", "");
			encryptedPinBlock.setText(prefs.getString("prm_crdt_p", ""));

			// Commas are stripped, so "12,345" becomes "12345"; this exact string goes into the
			// MAC, the database row and later the confirm and reversal calls.
			transactionRequest.setAmount(amountInput.getText().toString().trim().replace(",", ""));
			// A fresh trace value is taken for each payment attempt and then shared by the
			// follow-up requests.
			traceData.setText(AppUtils.getTimeStamp());
			// get encrypted pin block (the clear pin is replaced in place)
			if (!cryptoHelper.encryptPinBlock(encryptedPinBlock.toString(), trackII + "=", encryptedPinBlock.toString().length(), cipherKey, encryptedPinBlock, messageText))
				throw new Exception(messageText.toString());

			// create mac data
			macText.setText(transactionRequest.getAcceptorId() + transactionRequest.getTerminalCode() + trackII + encryptedPinBlock.toString() + crdSeqNo + crdExp + transactionRequest.getAmount() + traceData);

			// The MAC over the concatenation above, in that field order, is written as hex into
			// encryptedTrackII, which is sent uppercased as the MAC argument of the payment call.
			if (!cryptoHelper.encryptToHex(macText.toString(), macText.toString().length(), macKey, encryptedTrackII, messageText))
				throw new Exception(messageText.toString());

			// Defaults to "0" here, while the confirm and reversal calls read the same key with an
			// empty default.
			String prcCd = prefs.getString("prm_prc_cd", "0");
			paymentRequest.setAcceptorId(transactionRequest.getAcceptorId());
			paymentRequest.setTerminalCode(transactionRequest.getTerminalCode());
			paymentRequest.setAmount(transactionRequest.getAmount());
			paymentRequest.setStatus(MessageStatus.Send);
			paymentRequest.setRequestTime(System.currentTimeMillis());
			paymentRequest.setRequestDate(AppUtils.getCurrentJalaliDate());

			// The row is inserted before the network call, so a Send record exists even if no
			// reply comes back; a failed insert only skips the log and the payment still goes out.
			if (databaseHelper.insertPaymentRequest(paymentRequest)) {
				Log.d(LOG_PREFIX, "insert payment request with id  :: " + paymentRequest.getId());
			}

			// Long.parseLong on the trace requires a numeric timestamp; a non-numeric value throws
			// into the catch below and nothing is sent.
			webServiceCaller.callWebService(this, RequestType.Payment, true, getWsUp4(), getWsPp4(), transactionRequest.getAcceptorId(), transactionRequest.getTerminalCode(), trackII, encryptedPinBlock.toString().toUpperCase(), crdSeqNo, crdExp, transactionRequest.getAmount(),
					traceData.toString(), "", String.valueOf(Long.parseLong(traceData.toString())), "0", encryptedTrackII.toString().toUpperCase(), additionalData.toString(), messageText.toString(), prcCd);
		} catch (Exception e) {
			e.printStackTrace();
			serviceHelper.showMessage("buy", e.getMessage());
		}
	}

	/**
	 * Reverses the last payment using the amount and trace left in transactionRequest and
	 * traceData, with the MAC from createConfirmMac; its reply only shows the not-paid dialog.
	 */
	private void sendReversal() {
		String wsUp5 = prefs.getString("prm_ws_up5", "");
		String wsPp5 = prefs.getString("prm_ws_pp5", "");
		webServiceCaller.callWebService(this, RequestType.Reverse, true, wsUp5, wsPp5, transactionRequest.getAcceptorId(), transactionRequest.getTerminalCode(), prefs.getString("prm_prc_cd", ""), BaseActivity.creditNumber, transactionRequest.getAmount(),
				traceData.toString(), "59", createConfirmMac());
	}

	/**
	 * Returns false when merchant is null or the acceptor is not found, since any exception in the
	 * lookup is caught.
	 */
	private boolean isMerchantFavourite() {
		try {
			return databaseHelper.getAcceptor(merchant.getBankName()).isFavourite();
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * MAC for confirm and reversal over acceptor id, terminal code, amount and trace, in that
	 * order; on failure it only logs and returns whatever the holder contains.
	 */
	private String createConfirmMac() {
		TextHolder macData = new TextHolder("");
		TextHolder messageText = new TextHolder("");

		String fuelData = transactionRequest.getAcceptorId() + transactionRequest.getTerminalCode() + transactionRequest.getAmount() + traceData.toString();
		if (!cryptoHelper.encryptToHex(fuelData.toString(), fuelData.toString().length(), macKey, macData, messageText))
			Log.d(LOG_PREFIX, "fail for create mac for Confirm");
		return macData.toString();

	}

	/**
	 * Validates the amount against the configured minimum and starts the payment, or shows the
	 * minimum-amount dialog instead.
	 */
	private void onPaymentClick() {
		try {
			// The button is disabled for two seconds to block double taps; the timer re-enables it
			// whatever the outcome.
			paymentButton.setEnabled(false);

			new android.os.CountDownTimer(2000, 1000) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					paymentButton.setEnabled(true);
				}
			}.start();

			// Example: input "5,000" with prm_pay_min_amt 10000 gives 5000 < 10000, so the dialog
			// opens; with no stored minimum the default 0 lets any non-negative amount through.
			long amount = Long.parseLong(amountInput.getText().toString().trim().replace(",", ""));
			int payMinAmount = prefs.getInt("prm_pay_min_amt", 0);

			if (amount >= payMinAmount) {
				sendPayment();
			} else {
				// The message embeds payMinAmount; tapping returns focus to the amount field so
				// the user can correct it.
				serviceHelper.showMessageWithListener(getString(R.string.inputInfo), "مبلغ نامعتبر است. \n " + "حداقل مبلغ " + payMinAmount + " ریال می باشد.", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						amountInput.requestFocus();
						serviceHelper.dismissDialog();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
			serviceHelper.showMessage("btnPayment_OnClick", e.getMessage());
		}
	}

	/**
	 * Local broadcast with action "refreshAmount", sent after a confirmed payment so receivers
	 * elsewhere in the app can reload.
	 */
	private void broadcastAmountRefresh() {
		Intent intent = new Intent("refreshAmount");
		LocalBroadcastManager.getInstance(TerminalInfoActivity.this).sendBroadcast(intent);
	}

	private void loadMerchantImage() {
		CircularImageView imageView = findViewById(R.id.civPic);

		// Path is the stored base plus userId twice, for example base + "42/42_p.jpg" when userId
		// is "42"; the default avatar covers both loading and failure, and the image is resized to
		// 80x80.
		String imgUrl = prefs.getString("downloadImagePath", "") + userId + "/" + userId + "_p.jpg";

		RequestCreator creator = Picasso.get().load(imgUrl);
		creator.placeholder(R.drawable.ic_flat_avatar);
		creator.error(R.drawable.ic_flat_avatar);
		creator.resize(80, 80);
		creator.into(imageView);
	}

	private void showResultDialog(String text, String errorCode, View.OnClickListener onClickListener) {

		// An empty code becomes 0 and leaves the text unchanged; a non-numeric code throws, and
		// the callers' catch blocks show that exception instead.
		int code = !errorCode.isEmpty() ? Integer.valueOf(errorCode) : 0;
		String errorText = "کد خطا :\u200c " + String.valueOf(code);

		// Negative codes replace the text with the generic system error plus the code; positive
		// codes use the message serviceHelper maps from the code.
		if (code < 0) {
			text = getResources().getString(R.string.systemError) + "\n" + errorText;
		} else if (code > 0) {
			// "anyType{}" is how ksoap renders an empty value, so when the server sent no text
			// only the mapped message is shown, without the code line.
			if (text.trim().equalsIgnoreCase("anyType{}")) {
				text = serviceHelper.getErrorMessage(code);
			} else {
				text = serviceHelper.getErrorMessage(code) + "\n" + errorText;
			}
		}
		serviceHelper.showMessageWithListener("خطا", text, onClickListener);
	}

	//region result processing
	@Override
	public void onResult(Object resultObject) {
		// SOAP variant of the reply handler: reads the pubFunRequestResult property, splits it on
		// "•" and branches on apiService.getAction(), because no request type is passed in.
		try {

			if (resultObject != null) {
				String pubFunRequestResult = ((SoapObject) resultObject).getProperty("pubFunRequestResult").toString().trim();
				String[] result = pubFunRequestResult.split("•");

				// A 400-style reply logs the user out and ends processing before any
				// request-specific branch runs.
				if (!ResponseValidator.isNot400Response(result)) {
					ResponseValidator.logout(appContext);
					return;
				}

				//region paymentResult processing
				if (apiService.getAction() == RequestType.Payment) {
					//region success result processing
					if (result.length > 3 && result[3].equalsIgnoreCase("00")) {

						// On success, field 0 is the trace number and field 1 the RRN, while field
						// 3 carries the "00" status.
						String trackyNo = result[0].trim();
						String rrn = result[1].trim();

						paymentRequest.setTraceNo(trackyNo);
						paymentRequest.setRrn(rrn);
						paymentRequest.setAdditionalData("");
						paymentRequest.setResponseTime(System.currentTimeMillis());

						long curr = System.currentTimeMillis();
						String dateTime = AppUtils.formatDateTime(curr);

						// set status to success payment
						paymentRequest.setStatus(MessageStatus.Success);

						// set receipt message
						receiptText = DialogHelper.formatRial(transactionRequest.getAmount());
						// The receipt lines are kept in receiptText and shown only after the
						// confirm succeeds; the card number is masked by serviceHelper.
						receiptText += "\n" + getString(R.string.referenceNumber) + "\t" + rrn;
						receiptText += "\n" + getResources().getString(R.string.dialog_TerminalInfo_lblTerminalCode) + "\t" + transactionRequest.getTerminalCode();
						receiptText += "\n" + getString(R.string.trnType) + "\t" + getString(R.string.buy);
						receiptText += "\n" + getString(R.string.trnNo) + "\t" + trackyNo;
						receiptText += "\n" + getString(R.string.crdNumber) + "\t" + serviceHelper.maskCardNumber(prefs.getString("creditNo", ""));

						String wsUp5 = prefs.getString("prm_ws_up5", "");
						String wsPp5 = prefs.getString("prm_ws_pp5", "");
						// Signed data is trace + RRN + the date part of the formatted time (text
						// before the first space) + amount; for a time formatted as "D T" only D
						// is used.
						String data = trackyNo + rrn + dateTime.split(" ")[0] + transactionRequest.getAmount();
						confirmReference = RequestEncoder.signWithStoredKey(appContext, data);

						// confirm payment
						webServiceCaller.callWebService(this, RequestType.Confirm, true, wsUp5, wsPp5, transactionRequest.getAcceptorId(), transactionRequest.getTerminalCode(), prefs.getString("prm_prc_cd", ""), BaseActivity.creditNumber, transactionRequest.getAmount(),
								trackyNo, rrn, "59", createConfirmMac());
					}
					//endregion
					//region fail result processing
					else {
						// Codes -96 and -1 lead to a reversal rather than a Fail record; any other
						// failure is stored as Fail and shown. With reply fields ["x","51","msg"],
						// the code is "51" and the text "msg".
						if (!result[0].equalsIgnoreCase("-96") && !result[0].equalsIgnoreCase("-1")) {
							paymentRequest.setStatus(MessageStatus.Fail);
							databaseHelper.updatePaymentRequest(paymentRequest);
							String errorText = result[result.length - 1];
							String errorCode = result.length > 1 ? result[result.length - 2] : "";
							showResultDialog(errorText, errorCode, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									serviceHelper.dismissDialog();
								}
							});
						} else {
							sendReversal();
						}
					}
					//endregion
				}
				//endregion
				//region confirmPayment result processing
				else if (apiService.getAction() == RequestType.Confirm) {
					//region confirm success processing
					if (result.length > 1 && result[0].equalsIgnoreCase("00")) {

						long curr = System.currentTimeMillis();
						String dateTime = AppUtils.formatDateTime(curr);

						// show success message
						serviceHelper.showMessageWithOptions(
								getString(R.string.successTransaction),
								dateTime + "\n" + receiptText,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										finish();
										// The Success status set during the payment reply is
										// persisted only here, when the user taps the dialog after
										// the activity has been told to finish.
										databaseHelper.updatePaymentRequest(paymentRequest);
										broadcastAmountRefresh();
										serviceHelper.dismissDialog();
									}
								}, true, confirmReference);
					}
					//endregion
					//region confirm fail processing
					else {
						// A failed confirm overwrites the status with Fail and closes the activity
						// once the dialog is dismissed.
						paymentRequest.setStatus(MessageStatus.Fail);
						databaseHelper.updatePaymentRequest(paymentRequest);
						String errorText = result[result.length - 1];
						String errorCode = result.length > 1 ? result[result.length - 2] : "";
						showResultDialog(errorText, errorCode, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
								serviceHelper.dismissDialog();
							}
						});
					}
					//endregion
				}
				//endregion
				//region reverse result processing
				else if (apiService.getAction() == RequestType.Reverse) {
					// Any reply to a reversal shows the not-paid message; the empty code maps to
					// 0, so the text is shown unchanged.
					showResultDialog(getString(R.string.notPayment), "", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
							serviceHelper.dismissDialog();
						}
					});
				}
				//endregion
				//region merchantList result processing
				else if (apiService.getAction() == RequestType.AcceptorList) {
					// Item 3 of the comma-separated first field holds "$"-separated records with
					// "#"-separated fields; a reply with fewer than four items throws into the
					// catch.
					String[] items = result[0].trim().split(",");

					if (items[3].length() > 0) {
						String[] merchants = items[3].split("\\$");

						if (merchants.length > 0) {
							List<TransactionRecord> acceptors = new ArrayList<TransactionRecord>();

							for (int i = 0; i < merchants.length; i++) {
								String item = merchants[i];

								TransactionRecord merchant = new TransactionRecord();

								String[] record = item.split("#");

								// Records with fewer than 13 fields are skipped; field 12 equal to
								// "1" marks the record as successful.
								if (record.length > 0 && record.length >= 13) {
									merchant.setBankName(record[0]);
									merchant.setAccountNo(record[1]);
									merchant.setAmount(record[2]);
									merchant.setTraceNo(record[3]);
									merchant.setTerminal(record[4]);
									merchant.setCardNo(record[5]);
									merchant.setMerchantName(record[6]);
									merchant.setStatusCode(record[7]);
									merchant.setMessage(record[8]);
									merchant.setReference(record[9]);
									merchant.setBalance(record[10]);
									merchant.setReceiptNo(record[11]);
									if (record[12].equalsIgnoreCase("1"))
										merchant.setSuccessful(true);

									acceptors.add(merchant);
								}
							}

							// The stored acceptors are replaced only when at least one record
							// parsed, yet todayDate is saved whenever item 3 is non-empty.
							if (acceptors.size() > 0)
								databaseHelper.replaceAcceptors(acceptors);
						}

						prefsEditor.putString("todayDate", AppUtils.getCurrentJalaliDate()).apply();
					}

				}
				//endregion
				//region setFavouriteAcceptors result processing
				else if (apiService.getAction() == RequestType.SetFavouriteAcceptors) {
					// Field 1 equal to "1" means the server accepted the change, so the already
					// flipped isFavourite is written to the database. Otherwise icon and flag are
					// reverted: after a tap that set the flag true, failure restores the border
					// icon and false.
					if (result.length > 1 && result[1].equalsIgnoreCase("1")) {
						databaseHelper.updateAcceptor(merchant.getBankName(), isFavourite);
					} else {
						if (isFavourite) {
							favouriteMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));
						} else {
							favouriteMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
						}
						isFavourite = !isFavourite;
					}
				}
				//endregion
			} else if (apiService.getAction() == RequestType.Payment) {
				// A null reply to a payment is treated as an unknown outcome and reversed; null
				// replies to other requests are ignored.
				sendReversal();
			}

		} catch (Exception e) {
			// Any parsing error in the branches above, such as a missing field index, ends up in
			// this dialog.
			e.printStackTrace();
			serviceHelper.showMessage("onPostResult", e.getMessage());
		}
	}

	@Override
	public void onResponse(String response, RequestType requestType) {
		// String variant of the SOAP handler above, with the request type passed in; its branches
		// mirror onResult, so a change to one should be made in both.
		try {

			if (response != null) {
				String pubFunRequestResult = response.trim();
				String[] result = pubFunRequestResult.split("•");

				if (!ResponseValidator.isNot400Response(result)) {
					ResponseValidator.logout(appContext);
					return;
				}

				//region paymentResult processing
				if (requestType == RequestType.Payment) {
					//region success result processing
					if (result.length > 3 && result[3].equalsIgnoreCase("00")) {

						String trackyNo = result[0].trim();
						String rrn = result[1].trim();

						paymentRequest.setTraceNo(trackyNo);
						paymentRequest.setRrn(rrn);
						paymentRequest.setAdditionalData("");
						paymentRequest.setResponseTime(System.currentTimeMillis());

						long curr = System.currentTimeMillis();
						String dateTime = AppUtils.formatDateTime(curr);

						// set status to success payment
						paymentRequest.setStatus(MessageStatus.Success);

						// set receipt message
						receiptText = DialogHelper.formatRial(transactionRequest.getAmount());
						receiptText += "\n" + getString(R.string.referenceNumber) + "\t" + rrn;
						receiptText += "\n" + getResources().getString(R.string.dialog_TerminalInfo_lblTerminalCode) + "\t" + transactionRequest.getTerminalCode();
						receiptText += "\n" + getString(R.string.trnType) + "\t" + getString(R.string.buy);
						receiptText += "\n" + getString(R.string.trnNo) + "\t" + trackyNo;
						receiptText += "\n" + getString(R.string.crdNumber) + "\t" + serviceHelper.maskCardNumber(prefs.getString("creditNo", ""));

						String wsUp5 = prefs.getString("prm_ws_up5", "");
						String wsPp5 = prefs.getString("prm_ws_pp5", "");
						String data = trackyNo + rrn + dateTime.split(" ")[0] + transactionRequest.getAmount();
						// Signature built exactly as in onResult, so the confirm dialog receives
						// the same reference whichever callback delivered the reply.
						confirmReference = RequestEncoder.signWithStoredKey(appContext, data);

						// confirm payment
						webServiceCaller.callWebService(this, RequestType.Confirm, true, wsUp5, wsPp5, transactionRequest.getAcceptorId(), transactionRequest.getTerminalCode(), prefs.getString("prm_prc_cd", ""), BaseActivity.creditNumber, transactionRequest.getAmount(),
								trackyNo, rrn, "59", createConfirmMac());
					}
					//endregion
					//region fail result processing
					else {
						// Same -96 and -1 reversal rule as onResult; the dialog closes without
						// finishing, so the user can try again.
						if (!result[0].equalsIgnoreCase("-96") && !result[0].equalsIgnoreCase("-1")) {
							paymentRequest.setStatus(MessageStatus.Fail);
							databaseHelper.updatePaymentRequest(paymentRequest);
							String errorText = result[result.length - 1];
							String errorCode = result.length > 1 ? result[result.length - 2] : "";
							showResultDialog(errorText, errorCode, new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									serviceHelper.dismissDialog();
								}
							});
						} else {
							sendReversal();
						}
					}
					//endregion
				}
				//endregion
				//region confirmPayment result processing
				else if (requestType == RequestType.Confirm) {
					//region confirm success processing
					if (result.length > 1 && result[0].equalsIgnoreCase("00")) {

						long curr = System.currentTimeMillis();
						String dateTime = AppUtils.formatDateTime(curr);

						// show success message
						serviceHelper.showMessageWithOptions(
								getString(R.string.successTransaction),
								dateTime + "\n" + receiptText,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										finish();
										// Persisting on dismissal means a payment whose dialog is
										// never closed keeps its Send status in the database.
										databaseHelper.updatePaymentRequest(paymentRequest);
										broadcastAmountRefresh();
										serviceHelper.dismissDialog();
									}
								}, true, confirmReference);
					}
					//endregion
					//region confirm fail processing
					else {
						paymentRequest.setStatus(MessageStatus.Fail);
						databaseHelper.updatePaymentRequest(paymentRequest);
						String errorText = result[result.length - 1];
						String errorCode = result.length > 1 ? result[result.length - 2] : "";
						showResultDialog(errorText, errorCode, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								finish();
								serviceHelper.dismissDialog();
							}
						});
					}
					//endregion
				}
				//endregion
				//region reverse result processing
				else if (requestType == RequestType.Reverse) {
					showResultDialog(getString(R.string.notPayment), "", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
							serviceHelper.dismissDialog();
						}
					});
				}
				//endregion
				//region merchantList result processing
				else if (requestType == RequestType.AcceptorList) {
					String[] items = result[0].trim().split(",");

					// An empty item 3 skips both the database replacement and the todayDate
					// update.
					if (items[3].length() > 0) {
						String[] merchants = items[3].split("\\$");

						if (merchants.length > 0) {
							List<TransactionRecord> acceptors = new ArrayList<TransactionRecord>();

							for (int i = 0; i < merchants.length; i++) {
								String item = merchants[i];

								TransactionRecord merchant = new TransactionRecord();

								String[] record = item.split("#");

								if (record.length > 0 && record.length >= 13) {
									merchant.setBankName(record[0]);
									merchant.setAccountNo(record[1]);
									merchant.setAmount(record[2]);
									merchant.setTraceNo(record[3]);
									merchant.setTerminal(record[4]);
									merchant.setCardNo(record[5]);
									merchant.setMerchantName(record[6]);
									merchant.setStatusCode(record[7]);
									merchant.setMessage(record[8]);
									merchant.setReference(record[9]);
									merchant.setBalance(record[10]);
									merchant.setReceiptNo(record[11]);
									if (record[12].equalsIgnoreCase("1"))
										merchant.setSuccessful(true);

									acceptors.add(merchant);
								}
							}

							if (acceptors.size() > 0)
								databaseHelper.replaceAcceptors(acceptors);
						}

						prefsEditor.putString("todayDate", AppUtils.getCurrentJalaliDate()).apply();
					}

				}
				//endregion
				//region setFavouriteAcceptors result processing
				else if (requestType == RequestType.SetFavouriteAcceptors) {
					// Success writes the current flag to the database; failure restores the
					// previous icon and flag.
					if (result.length > 1 && result[1].equalsIgnoreCase("1")) {
						databaseHelper.updateAcceptor(merchant.getBankName(), isFavourite);
					} else {
						if (isFavourite) {
							favouriteMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));
						} else {
							favouriteMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
						}
						isFavourite = !isFavourite;
					}
				}
				//endregion
			} else if (requestType == RequestType.Payment) {
				// Mirrors onResult: only a null payment reply triggers a reversal.
				sendReversal();
			}

		} catch (Exception e) {
			e.printStackTrace();
			serviceHelper.showMessage("onPostResult", e.getMessage());
		}
	}
	//endregion

	@Override
	public void onBackPressed() {
		// Asks before leaving; confirming opens MainTabActivity and finishes, and cancelling only
		// closes the dialog.
		serviceHelper.showTwoButtonAlert(getString(R.string.exit), getString(R.string.areYouSureExit), new View.OnClickListener() {
					   @Override
					   public void onClick(View v) {


						   Intent intent = new Intent(appContext, MainTabActivity.class);
						   startActivity(intent);
						   finish();

						   Log.i("TerminalInfoActivity", "onClick: ok");

					   }
				   }
				, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Log.i("TerminalInfoActivity", "onClick: notOk");
						serviceHelper.dismissDialog();

					}

				});


	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Layout must be set before initialize, since initialize looks up views in it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_terminal_info);

		initialize();

		// Without extras, merchant and the acceptor id stay unset and no image or acceptor list is
		// requested.
		if (getIntent().getExtras() != null) {
			if (getIntent().hasExtra("terminalInfo")) {
				TerminalInfo terminalInfo = (TerminalInfo) getIntent().getSerializableExtra("terminalInfo");

				merchant = new TransactionRecord();
				merchant.setBankName(terminalInfo.getId());
				merchant.setAccountNo(terminalInfo.getDescription());

				TextView name = findViewById(R.id.tvName);
				name.setText(terminalInfo.getName());
				TextView desc = findViewById(R.id.tvDescription);
				desc.setText(terminalInfo.getDescription());
				TextView terminalCode = findViewById(R.id.tvTerminal);
				terminalCode.setText(terminalInfo.getTerminalTitle());

				transactionRequest.setAcceptorId(terminalInfo.getId());
				transactionRequest.setTerminalCode(terminalInfo.getTerminalCode());
				userId = terminalInfo.getUserId();

				loadMerchantImage();

				// The acceptor list is fetched only when no active acceptors are cached; the
				// argument string carries fixed values followed by the customer code.
				if (databaseHelper.getActiveAcceptors().size() == 0)
					webServiceCaller.callWebService(this, RequestType.AcceptorList, false, "2684,17000,-1,0,0," + getCustomerCode());
			}

			if (getIntent().hasExtra("eAmount")) {
				// Parsing normalises the extra, for example "0500" becomes "500"; setText then
				// runs the watcher, which formats it and enables the button. A non-numeric extra
				// throws here, outside any try.
				Long amount = Long.parseLong(getIntent().getStringExtra("eAmount"));
				amountInput.setText(amount.toString());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.merchant_detail_menu, menu);
		// Depends on the menu resource order, with the favourite star as the second item.
		favouriteMenuItem = menu.getItem(1);

		// Only a stored favourite changes the initial state; otherwise the inflated icon and false
		// flag stay.
		if (isMerchantFavourite()) {
			favouriteMenuItem.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
			isFavourite = true;
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.favourite:
				String favState = "";

				// The icon changes at once, before the server answers; favState "1" adds the
				// favourite and "0" removes it.
				if (isFavourite) {
					item.setIcon(getResources().getDrawable(R.drawable.ic_star_border_white_24dp));
					favState = "0";
				} else {
					item.setIcon(getResources().getDrawable(R.drawable.ic_star_white_24dp));
					favState = "1";
				}

				// The reply arrives in onResult or onResponse as SetFavouriteAcceptors, where a
				// failure reverts this flip.
				webServiceCaller.callWebService(this, RequestType.SetFavouriteAcceptors, false, "user", "pass", getCustomerCode(), merchant.getBankName().toString(), favState);
				isFavourite = !isFavourite;
				break;
			case R.id.reportAbuse:
				// The merchant record built in onCreate is passed on to the report screen.
				Intent intent = new Intent(this, ReportAbuseActivity.class);
				intent.putExtra("merchantObject", merchant);
				startActivity(intent);
				break;
		}

		// For the favourite and report cases the superclass result is returned; the home case
		// returns true earlier.
		return super.onOptionsItemSelected(item);

	}
}
