/*
 * Builds a menu-driven payment client that turns user input into text requests for balance checks,
 * WM-currency transfers, mobile top-ups, invoices and card refills. Each request is encoded with a
 * key derived from a stored master code and handed to PaymentTask together with the registered
 * phone. startApp reads the "Telepat" record store and then shows the registration form, a PIN
 * prompt or the main menu. Every command arrives in commandAction, which dispatches by comparing
 * the source screen with the cached screen fields that createScreen builds lazily and resetScreens
 * discards. Values chosen on earlier menus, such as operator, currency and transferTarget, are
 * read by later forms, so each flow depends on the menus being passed through in order.
 */
package MitaTix;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * This MIDlet is also the CommandListener of every screen it builds, so all user input reaches
 * commandAction.
 */
public class GSMKeeper extends MIDlet implements CommandListener
{
  //forms and textfields
  private Form mobileForm;
  /**
   * These are the inputs of mobileForm. They are replaced whenever createScreen rebuilds that
   * form, so they hold what the user typed only while mobileForm is non-null.
   */
  private TextField mobilePhone;
  private TextField amountField;

  /**
   * This is the form for issuing an invoice. It is built in the CreateInvoiceForm case and opened
   * from currencyMenu when transferTarget names it.
   */
  private Form invoiceForm;
  private TextField transferPhone;
  private TextField transferAmount;
  private TextField purseField;
  private TextField purseAmount;
  private TextField invoicePhone;
  private TextField invoiceAmount;
  /**
   * This holds the invoice code typed on payCancelForm. It is replaced every time that form is
   * rebuilt.
   */
  private TextField invoiceCode;
  private TextField cardNumber;
  private TextField cardAuthCode;
  private TextField paymerAmount;
  /**
   * These are the inputs of regForm. Nothing is saved unless the phone has at least 9 characters
   * and the code has exactly 10.
   */
  private TextField masterCodeField;
  private TextField regPhoneField;
  /**
   * resetScreens never clears regForm, so this form and its two fields survive every return to the
   * main menu.
   */
  private Form regForm;
  //password protection
  private TextField pinField;
  /**
   * pinForm asks for the PIN at start-up, and newPinForm sets or removes it. Both forms use the
   * single pinField, so whichever form createScreen built last owns the field that commandAction
   * reads.
   */
  private Form pinForm;
  private Form newPinForm;
  /**
   * This is the last topped-up phone, loaded from record 4 at start and used to prefill
   * mobileForm. It stays empty unless the stored value has at least 9 characters.
   */
  private String savedPhone;
  
  //Commands
  private Command submitCommand;
  private Command writeOffCommand;
  /**
   * This is a separate OK command, so that commandAction can tell a refused invoice from a paid
   * one on payCancelForm.
   */
  private Command cancelInvoiceCommand;
  private Command payCommand;
  private Command removeProtectionCommand;

  private Display display;
  /**
   * Gates the start-up loading in startApp.
   */
  private boolean initialized=false;
  private List mainMenu;
  private List balanceMenu;
  private List transferMenu;
  private List currencyMenu;
  private List mobileMenu;
  private Form paymerForm;
  private List invoiceMenu;
  private List beelineMenu;
  private List purseMenu;
  private List optionsMenu;
  private Form transferPurseForm;
  private Form transferPhoneForm;
  private Form payCancelForm;
  /**
   * This is the registered phone, loaded from record 2 or typed in regForm. verifyMasterCode will
   * not derive a key while it is shorter than 9 characters, and sendRequest passes it with every
   * request.
   */
  private static String masterPhone = "";
  private Command exitCommand;
  private Command backCommand;
  private Command cancelCommand;
  /**
   * regForm, pinForm and newPinForm all use this OK command. commandAction tells them apart by the
   * screen.
   */
  private Command okCommand = new Command("OK", Command.OK, 0);
  private Command helpCommand;
  /**
   * verifyMasterCode and sendRequest each create the encoder for one use and set it back to null
   * afterwards.
   */
  KeyEncoder messageCoder;
  /**
   * sendRequest appends this as "v=G1.3;" after the encoded body of each request.
   */
  private String version = "1.3";
  //other variables
  private String operator = "";
  private String paymentOption = "";
  private String currency = "";
  /**
   * verifyMasterCode derives this key from the master code. It is empty while no registration is
   * valid, and regForm's cancel path uses that to decide whether to quit.
   */
  private String encodedKey = "";
  /**
   * This is the stored PIN. Empty, or "0" after protection is removed, means no prompt, because
   * startApp asks for the PIN only when it has three or more characters.
   */
  private String pinCode = "";
  /**
   * Names the form currencyMenu opens next. transferMenu sets it to the phone or purse transfer,
   * and invoiceMenu sets it to the invoice form.
   */
  private String transferTarget;
  /**
   * Holds "pay" or "cancel" as chosen in invoiceMenu. It decides which title and which command
   * createScreen gives payCancelForm.
   */
  private String invoiceAction = "";

  /**
   * Only the shared commands are created here. Display and all screens are created later, starting
   * from startApp.
   */
  public GSMKeeper()
	{
    backCommand = new Command("Назад", Command.BACK, 1);
    cancelCommand = new Command("Отмена", Command.CANCEL, 1);
    removeProtectionCommand = new Command("Снять защиту", Command.OK, 1);
    exitCommand = new Command("Выход", Command.EXIT, 1);
    submitCommand = new Command("OK", Command.OK, 0);
    writeOffCommand = new Command("Выписать", Command.OK, 0);
    cancelInvoiceCommand = new Command("OK", Command.OK, 0);
    payCommand = new Command("Оплатить", Command.OK, 0);
    helpCommand = new Command("Помощь", Command.HELP, 1);
    // These fields start as empty strings, so the length checks in createScreen and the later
    // comparisons never meet null.
    savedPhone = "";
    transferTarget = "";
    invoiceAction = "";
  }

  /*  BEGIN ------------------------------------------------- Support methods BEGIN ------------------------------------------------------ */

  private boolean verifyMasterCode()
  {
    String masterCode;
    // Derives encodedKey from record 1. For example, a stored "1234567890" combined with a
    // masterPhone of 9 or more characters is parsed to a long and encoded. A code containing
    // characters that parseLong rejects throws, and the method returns false. A missing record
    // reads as "0", fails the length test and also returns false.
    try {
      //Get master-code from record 1
      masterCode = readRecord(1);
      if (masterCode.length() == 10 && masterPhone.length() >= 9) {
        messageCoder = new KeyEncoder();
        // Ten digits always fit in a long, so the parse can fail only on characters parseLong does
        // not accept.
        encodedKey = messageCoder.encode(Long.parseLong(masterCode));
        messageCoder = null;
      } else return false;
    } catch (Exception ex) { return false; }
    masterCode = null;
    // An encoder result that is empty counts as a failed registration, the same as a bad code.
    if (encodedKey.length() == 0) return false;
    return true;
  }

  /**
   * Checks the length only. The characters themselves are not examined.
   */
  private boolean isMasterCode(String code)
  {
    if (code.length() != 10) return false;
    return true;
  }

  /**
   * Accepts whole amounts from 100 to 5000 inclusive. "150" passes, while "50" and "6000" fail the
   * range. "1.5" passes isNumeric, but Integer.valueOf throws on it, so it fails as well.
   */
  private boolean isValidAmount(String amount, boolean withWarning)
  {
    boolean result = true;
    if (isNumeric(amount))
    {
      //do additional checks
      int intValue = 0;
      try {
        intValue = Integer.valueOf(amount).intValue();
        if ((intValue < 100) || (intValue > 5000)) {
          result = false;
        }
      } catch (Exception ex) { result = false; }
    } else {
      result = false;
    };
    return result;
  }

  private boolean isNumeric(String value)
  {
    // Accepts any non-empty string made only of digits, signs, dots and commas, in any order, so
    // "+-." returns true. Only isValidAmount parses the value afterwards; the other callers send
    // the text exactly as typed.
    String allowedChars = "-+0123456789.,";
    boolean result = true;
    if (value.length() == 0) return false;
    int i;
    // The loop keeps scanning after a bad character, and result stays false once it has been set.
    for (i = 0; i <= value.length() - 1; i++)
    {
      if (allowedChars.indexOf(value.charAt(i)) == -1) result = false;
    }
    return result;
  }

  private boolean isValidPhone(String phone)
  {
    // This is a length test only: any string of 9 or more characters counts as a phone. The record
    // store's "0" placeholder is therefore rejected.
    if (phone.length() < 9) return false;
    return true;
  }

  private boolean isValidPurse(String purse)
  {
    // Exactly 12 characters of any kind pass this check.
    if (purse.length() != 12) return false;
    return true;
  }

  private void logMessage(String label, String message)
  {
  }

  /*  END  --------------------------------------------------- Support methods END ------------------------------------------------------- */

  private String getHelpText(String screenName)
  {
    // Maps a screen key to its help text through chained comparisons. A key that is not listed,
    // such as "menu" from the main menu, gets the generic prefix followed by the key itself.
    String s;
    if (screenName == "newPINCodeForm")
      s = "Защитный код (защита от детей) запрашивается каждый раз при запуске GSM Keeper. Для сброса защитного используйте команду [Снять защиту]";
    else if (screenName == "MobileForm")
      s = "Введите номер мобильного телефона, например 79101234567 или 70951234567. Введите сумму пополнения в рублях (не меньше 100 и не больше 5000 рублей). Если Вы выбрали оплату с Z-кошелька, то списание средств будет произведено согласно сегодняшнему курсу RUR/USD ЦБ. После этого выберите [Ок]";
    else if (screenName == "Balancemenu")
      s = "Выберите [Отправить запрос]";
    else if (screenName == "Transfermenu")
      s = "Выберите тип перевода";
	else if (screenName == "Currencymenu")
      s = "Выберите тип WM-валюты";
	else if (screenName == "Mobilemenu")
      s = "Выберите оператора мобильной связи";
    else if (screenName == "PastMobilemenu")
      s = "Выберите кошелек платежа. Если Вы выбираете Z-кошелек, то платеж будет осуществлен по текущему курсу ЦБ.";
    else if (screenName == "TransferPhoneForm")
	   s = "Введите номер  телефона, например 79101234567 или 70951234567. Введите размер перевода, например '10.65'. После этого выберите [Ok]";
    else if (screenName == "ConfirmationForm")
      s = "Введите уникальный код подтверждения операции. Выберите [OK]";
    else if (screenName == "Invoicemenu")
      s = "Выберите тип операции по счетам";
    else if (screenName == "CreateInvoiceForm")
      s = "Введите номер телефона, например 79101234567. Введите сумму выписываемого счета, например '10.65'. После этого выберите [Ok]";
    else if (screenName == "PayCancelInvoiceForm")
      s = "Введите уникальный код выписанного вам счета. После этого выберите [Оплатить] (или [Отказаться])";
    else if (screenName == "RegForm")
      s = "Введите Ваш телефонный номер в международном формате (например 79101234567) и 10-значный мастер-код, выданый Вам при регистрации в сиcтеме ПэйНет.\n" +
          "Для регистрации отправьте SMS-сообщение '10#reg' (без кавычек) на телефон 70000000001 или 70000000002.  После этого Вам перезвонит автооператор и сообщит мастер-код.\n" +
          "ВНИМАНИЕ! После активации приложения Ваш телефон получает доступ к управлению электронными WM-кошельками, зарегистрированными в системе ПэйНет. Не передавайте телефон третьим лицам после ввода мастер-кода!";
    else if (screenName == "WMCardForm")
      s = "Введите номер карты. Введите 16-значный код авторизации карты. Выберите [OK]. Через некоторое время система ПэйНет произведет зачисление указанной суммы на кошелек соответствующего типа в системе ПэйНет.";
    else //default help info
      s = "Помощь: " + screenName;
    return s;
  }

  private void sendRequest(String messageContent)
  {
    // PaymentTask receives the main menu as both of its screen arguments.
    List retScreen = mainMenu;
    //encode the request with the key derived from the master-code
    try {
      // The body is encoded with encodedKey, so a registration must have succeeded earlier. If
      // encoding fails, an error alert is shown and nothing is sent.
      messageCoder = new KeyEncoder();
      messageCoder.key = encodedKey;
      messageCoder.message = messageContent;
      messageContent = messageCoder.encode();
      messageCoder = null;
    } catch (Exception ex) {
      showMessage("Ошибка", "Ошибка кодирования сообщения! Пожалуйста, обратитесь к разработчикам - support@paynet.example для уточнения деталей");
      return;
    }
    // The version suffix is added after encoding, so it travels unencoded. For example, a balance
    // query becomes the encoded "balance;getmebalance;" followed by "v=G1.3;".
    String srvVersion = "v=G" + version + ";";
    PaymentTask con = new PaymentTask(display, mainMenu, retScreen);
    // Passes the composed text together with masterPhone as the second argument.
    con.send(messageContent + srvVersion, masterPhone);
    con = null;
    srvVersion = null;
  }

  private String readRecord(int recordID)
  {
    // Returns record recordID of the "Telepat" store as text. It returns "0" when the store holds
    // fewer records or when any RMS error occurs, so callers cannot tell a missing record from a
    // stored "0".
    String resultString = "";
    try {
      RecordStore rs = RecordStore.openRecordStore("Telepat", true);
      // Existence is judged by the record count, which matches the record IDs only while they run
      // from 1 to n without gaps.
      if (rs.getNumRecords() >= recordID)
	resultString = new String(rs.getRecord(recordID));
      else resultString = "0"; //not exists yet
      rs.closeRecordStore();
    } catch (Exception e) {
      resultString = "0";
    }
    return resultString;
  }

  private boolean writeRecord(String key, int recordID) throws IllegalArgumentException
  {
    boolean result = false;
    try {
      RecordStore rs = RecordStore.openRecordStore("Telepat", true);
      byte[] rec = key.getBytes();
      // When the store has fewer records than recordID, the bytes are appended, and RMS gives them
      // the next free ID rather than necessarily recordID; writing ID 3 into an empty store
      // creates record 1. startApp therefore writes IDs 1 to 4 in order on a fresh store, so that
      // later setRecord calls land in the intended slots.
      if (rs.getNumRecords() < recordID)
        rs.addRecord(rec, 0, rec.length);
      else rs.setRecord(recordID, rec, 0, rec.length);
      rs.closeRecordStore();
      result = true;
    } catch (Exception e) {
      // Failure is reported only through the return value, which no caller in this class checks.
      result = false;
    }
    return result;
  }

  private void resetScreens()
  {
    // Drops every cached menu and form except mainMenu and regForm, so createScreen rebuilds them
    // with fresh fields on the next visit and text typed earlier is lost. Flow state such as
    // operator, currency, transferTarget and invoiceAction is left untouched.
    if (balanceMenu != null) balanceMenu = null;
    if (transferMenu != null) transferMenu = null;
    if (currencyMenu != null) currencyMenu = null;
    if (invoiceMenu != null) invoiceMenu = null;
    if (mobileMenu != null) mobileMenu = null;
    if (purseMenu != null) purseMenu = null;
    if (mobileForm != null) mobileForm = null;
    if (invoiceForm != null) invoiceForm = null;
    if (paymerForm != null) paymerForm = null;
    if (payCancelForm != null) payCancelForm = null;
    if (transferPurseForm != null) transferPurseForm = null;
    if (transferPhoneForm != null) transferPhoneForm = null;
    if (beelineMenu != null) beelineMenu = null;
    if (invoiceMenu != null) invoiceMenu = null;
    if (optionsMenu != null) optionsMenu = null;
    if (pinForm != null) pinForm = null;
    if (newPinForm != null) newPinForm = null;
    return;
  }

  /*  BEGIN ------------------------------------------------- Menu and actions response methods BEGIN ------------------------------------------------------ */
	public void commandAction(Command action, Displayable screen)
	{
      // Dispatches on which cached screen raised the command. A screen that resetScreens has
      // dropped no longer matches any field and falls through to the last branch, which reacts
      // only to Back.
      if (screen == mainMenu)
      {
					// main  menu
        if (action == exitCommand)
			{
          exitApp();
        }
        else
        if (action == List.SELECT_COMMAND)
        {
          // The indexes follow the append order in initMainMenu: 0 balance, 1 transfer, 2 mobile,
          // 3 invoices, 4 card refill, 5 settings. Each branch builds its screen if needed before
          // showing it.
          int which = mainMenu.getSelectedIndex();
          if(which == 0) {
            createScreen("Balancemenu");
            display.setCurrent(balanceMenu);
          }
          else
          if(which == 1) {
            createScreen("Transfermenu");
            display.setCurrent(transferMenu);
          }
		    else
          if(which == 2) {
            createScreen("Mobilemenu");
            display.setCurrent(mobileMenu);
          }
		    else
          if(which == 3) {
            createScreen("Invoicemenu");
            display.setCurrent(invoiceMenu);
          }
          else
		    if(which == 4) {
            createScreen("PaymerForm");
            display.setCurrent(paymerForm);
          }
          else
		    if(which == 5) {
            createScreen("Optionsmenu");
            display.setCurrent(optionsMenu);
          }
		}
        else
        if (action == helpCommand)
        {
          // "menu" has no entry in getHelpText, so the generic help string is shown.
          showMessage("Помощь", getHelpText("menu"));
        }
      }
      else
      if (screen == regForm)
      {
        //Master-code setup form   - if entered valid values, continue work with application
        if (action == okCommand)
        {
          // A phone of at least 9 characters and a code of exactly 10 are required. Otherwise an
          // error alert is shown and nothing is saved.
          if ((regPhoneField.getString().length() >= 9)) {
            if (masterCodeField.getString().length() == 10) {
              //saving master-code to record 1 in RecordStore  - will be used for encoding each message to be sent to the server
              writeRecord(masterCodeField.getString(), 1);
              //saving phone (master-code holder) to record 2 in RecordStore
              masterPhone = regPhoneField.getString();
              // Both records are written before verifyMasterCode runs. It rereads record 1 and
              // needs masterPhone already set in order to derive encodedKey.
              writeRecord(masterPhone, 2);
              if (!verifyMasterCode()) {
                showMessage("Ошибка", "Ошибка сохранения мастер-кода. Пожалуйста, обратитесь к разработчикам по email support@paynet.example");
              } else {
                //continue to main menu
                resetScreens();
                // Reaching the main menu here also clears every cached screen, so the settings
                // screens are rebuilt on the next visit.
                display.setCurrent(mainMenu);
              }
            } else {
              showMessage("Ошибка", "Некорректно введен мастер-код. Зайдите на сайт www.paynet.example для получения инструкций по активации мидлета");
            }
          }
          else showMessage("Ошибка", "Слишком короткий номер телефона.");
        }
        else
        //help command is performed
        if (action == helpCommand) {
          showMessage("Помощь", getHelpText("RegForm"));
        }
        else
        {
          // Cancelling without a key means the application was never registered, so it quits. A
          // registered user who came from the settings instead returns to optionsMenu.
          if (encodedKey.length() == 0)
          {
            resetScreens();
            exitApp();
          }
          else display.setCurrent(optionsMenu);
        }
      }
      else
      if (screen == transferMenu)
      {
					// transfer  menu
        if (action == List.SELECT_COMMAND)
        {
					int which = transferMenu.getSelectedIndex();
          // Index 0 picks the phone transfer and 1 the purse transfer. The currency list shown
          // next then opens the stored target.
          if (which == 0)
            transferTarget = "TransferPhoneForm";
          else if (which == 1)
            transferTarget = "TransferPurseForm";
          //display selection of currency and then display target screen
          createScreen("Currencymenu");
          // The title is set here because invoiceMenu reuses the same currency list under a
          // different title.
          currencyMenu.setTitle("Перевод средств");
          display.setCurrent(currencyMenu);
		}
        else
        //help command is performed
        if (action == helpCommand) {
          showMessage("Помощь", getHelpText("Transfermenu"));
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      if (screen == optionsMenu)
      {
					// settings  menu
        if (action == List.SELECT_COMMAND)
        {
					// Index 0 reopens registration to change the phone and master code; index 1
					// edits the PIN.
					int which = optionsMenu.getSelectedIndex();
          if(which == 0)
          {
            //change masterCode
            createScreen("RegForm");
            regForm.setTitle("GSM Keeper - GPRS");
            display.setCurrent(regForm);
          }
		   else if(which == 1)
            //Password protection settings: change password
          {
            createScreen("newPINCodeForm");
            display.setCurrent(newPinForm);
          }
		}
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      if (screen == pinForm)
      {
        //defined if pin-code is verified
        if (action == okCommand)
        {
            //verify code here
          if (pinField.getString().compareTo(pinCode) == 0) //CORRECT
          {
            //continue to main menu
             resetScreens();
             // On a correct PIN, resetScreens drops pinForm along with the other cached screens
             // before the main menu is shown.
             display.setCurrent(mainMenu);
          } else {
            // The alert is shown without a return screen, so the PIN form comes back after it is
            // dismissed.
            showMessage("Ошибка", "Неверный защитный код.");
          }
        }
        else
        {
          //exit application
          resetScreens();
          // pinForm carries only OK and Exit, so this branch means Exit and closes the
          // application.
          exitApp();
        }
      }
      else
      //pass-code changer
      if (screen == newPinForm)
      {
        if (action == okCommand)
        {
            //save new value to rs
          if (pinField.getString().length() < 3) {
            // At least three characters are required, matching the threshold startApp uses to
            // decide whether to prompt.
            showMessage("Ошибка", "Требуется не менее 3 цифр.");
          } else {
            // The new PIN is saved to record 3 and also kept in pinCode for the current session.
            writeRecord(pinField.getString(), 3);
            pinCode = pinField.getString();
            display.setCurrent(optionsMenu);  //return user to level above - optionsMenu
          }
        } else
        if (action == removeProtectionCommand)
        {
          //delete protection
          writeRecord("0", 3);
          // "0" is one character long, below the two-character load threshold in loadPinCode and
          // the three-character prompt threshold in startApp, so protection stays off from now on.
          pinCode = "0";
          pinField.setString("");
          display.setCurrent(optionsMenu);
        } else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("newPINCodeForm"));
        } else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      } else
		if (screen == balanceMenu)
      {
        // balance menu
        if (action == List.SELECT_COMMAND)
        {
					int which = balanceMenu.getSelectedIndex();
					 //send balance request
          if(which == 0)
          {
            // The only entry in this menu sends a fixed balance query.
            sendRequest("balance;getmebalance;");
		  }
		}
        else
        //help command is performed
        if (action == helpCommand) {
          showMessage("Помощь", getHelpText("Balancemenu"));
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
		if (screen == beelineMenu)
      {
        // Beeline number type menu
        if (action == List.SELECT_COMMAND)
        {
					int which = beelineMenu.getSelectedIndex();
            // Maps the four Beeline number types to paymentOption codes, which the mobile request
            // sends as "opt:".
            if (which == 0) paymentOption = "bee+m";
            else if (which == 1) paymentOption = "bee+r";
            else if (which == 2) paymentOption = "beeline-m";
            else if (which == 3) paymentOption = "beeline-r";
            // The flow then continues to the purse choice, as it does for the other operators.
            createScreen("PastMobilemenu");
            display.setCurrent(purseMenu);
          }
        else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("Transfermenu"));
        }
        else
        //return into previous screen
        if (action == backCommand)
		    {
          // Back returns to the operator choice. mobileMenu is recreated only if resetScreens
          // cleared it.
          createScreen("Mobilemenu");
          display.setCurrent(mobileMenu);
        }
        else
          //cancel operation, return to main menu
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
		if (screen == currencyMenu)
      {
        if (action == List.SELECT_COMMAND)
        {
           int which = currencyMenu.getSelectedIndex();
           // Indexes 0 to 2 give WMZ, WMR or WME. All three codes are three characters long, which
           // the substring below relies on.
           if(which == 0) currency = "WMZ";
           else if (which == 1) currency = "WMR";
           else if (which == 2) currency = "WME";
           // All three target forms are built here so that both titles and the purse label can be
           // set whatever the target is. createScreen skips any of them that already exists.
           createScreen("TransferPhoneForm");
           createScreen("TransferPurseForm");
           createScreen("CreateInvoiceForm");
           transferPhoneForm.setTitle("Перевод " + currency + " на телефон");
           transferPurseForm.setTitle("Перевод " + currency + " на кошелек");
           // The third character of the code names the purse type; for example, WMR gives "R" in
           // front of the label text.
           purseField.setLabel(currency.substring(2, 3) + "-кошелек (только 12 цифр)");
           //continue with target screen
           if (transferTarget == "TransferPhoneForm")
             display.setCurrent(transferPhoneForm);
           else if (transferTarget == "TransferPurseForm")
             display.setCurrent(transferPurseForm);
           else if (transferTarget == "CreateInvoiceForm")
             display.setCurrent(invoiceForm);
        }
        else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("Currencymenu"));
        }
        else
        //return into previous screen
        if (action == backCommand)
        {
          createScreen("Currencymenu");
          display.setCurrent(currencyMenu);
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
//Transfer by phone
		if (screen == transferPhoneForm)
      {
        // transfer menu
        if (action == submitCommand)
        {
          // The amount only has to pass isNumeric and is sent as typed, while the phone needs 9 or
          // more characters. The body looks like
          // "transferphone;curr:WMZ;phone:<number>;amount:10.65;".
          if (isNumeric(transferAmount.getString())) {
            if (isValidPhone(transferPhone.getString())) {
                //send perform request
                sendRequest("transferphone;" + "curr:" + currency + ";" + "phone:" + transferPhone.getString() + ";" + "amount:" + transferAmount.getString() + ";");
            } else showMessage("Ошибка", "Некорректно введен номер телефона");
          } else showMessage("Ошибка", "Некорректно введена сумма пополнения");
        }
        else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("TransferPhoneForm"));
        }
        else
        //return into previous screen
        if (action == backCommand)
		    {
          // Back returns to the currency list, so a different currency can be chosen for the same
          // target.
          createScreen("Currencymenu");
          display.setCurrent(currencyMenu);
        }
        else
          //cancel operation, return to main menu
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      //Transfer by PURSE
		if (screen == transferPurseForm)
      {
        if (action == submitCommand)
        {
          // The purse must be exactly 12 characters, and the amount is checked only by isNumeric.
          if (isNumeric(purseAmount.getString())) {
            if (isValidPurse(purseField.getString())) {
              //send perform request
              sendRequest("transferpurse;" + "curr:" + currency + ";" + "purse:" + purseField.getString() + ";" + "amount:" + purseAmount.getString() + ";");
            } else showMessage("Ошибка", "Некорректно введен номер кошелька. Ожидается 12 цифр.");
          } else showMessage("Ошибка", "Некорректно введено значение перевода");
        }
        else
        //help command is performed
        if (action == helpCommand)
        {
          // The purse form reuses the phone-transfer help text.
          showMessage("Помощь", getHelpText("TransferPhoneForm"));
        }
        else
        //return into previous screen
        if (action == backCommand)
		    {
          createScreen("Currencymenu");
          display.setCurrent(currencyMenu);
        }
        else
          //cancel operation, return to main menu
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
		if (screen == mobileMenu)
      {
        // GSM menu
        if (action == List.SELECT_COMMAND)
        {
			  // Index 0 is MTS, 1 Beeline and 2 MegaFon. paymentOption is cleared on every choice
			  // so that a Beeline option cannot carry over into another operator's request. Only
			  // Beeline passes through the number-type list first.
			  int which = mobileMenu.getSelectedIndex();
          if(which == 0) {
            operator = "MTS";
            paymentOption = "";
            //ask for and select payment option
            createScreen("PastMobilemenu");
            display.setCurrent(purseMenu);
          }
		    else if (which == 1) {
             operator = "BEELINE";
             paymentOption = "";
             //ask for the Beeline number type
             createScreen("Beelinemenu");
             display.setCurrent(beelineMenu);
          }
		    else if (which == 2) {
             operator = "MEGAFON";
             paymentOption = "";
             //ask for and select payment option
             createScreen("PastMobilemenu");
             display.setCurrent(purseMenu);
          }
		}
		else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("Mobilemenu"));
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      if (screen == purseMenu)
      {
        // payment purse menu
        if (action == List.SELECT_COMMAND)
        {
		  // purseMenu has two entries, so currency becomes WMZ or WMR; WME is not offered for
		  // mobile payments.
		  int which = purseMenu.getSelectedIndex();
          if(which == 0) currency = "WMZ";
          else if (which == 1) currency = "WMR";
          //display next screen
          createScreen("MobileForm");
          // The title depends on operator, which was set earlier in mobileMenu.
          if (operator == "MTS") mobileForm.setTitle("Оплата МТС");
          else if (operator == "BEELINE") mobileForm.setTitle("Оплата БиЛайн");
          else if (operator == "MEGAFON") mobileForm.setTitle("Оплата Мегафон");
          display.setCurrent(mobileForm);
        }
		else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("PastMobilemenu"));
        }
        else
        //return into previous screen
        if (action == backCommand)
		    {
          createScreen("Mobilemenu");
          display.setCurrent(mobileMenu);
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      if (screen == mobileForm)
      {
        // Mobile operator FORM
        if (action == submitCommand)
        {
          // The amount must be a whole number from 100 to 5000, which is stricter than the
          // transfer forms. The phone needs 9 or more characters.
          if (isValidAmount(amountField.getString(), true)) {
            if (isValidPhone(mobilePhone.getString())) {
              // The phone is stored in record 4 before the request is sent. loadSavedPhone reads
              // it back on the next start to prefill this form.
              writeRecord(mobilePhone.getString(), 4);
              // For MTS paid from the Z purse, the body is
              // "fill;MTS;opt:;phone:<number>;curr:WMZ;amount:100;". The "opt:" part is empty
              // except for Beeline.
              sendRequest("fill;" + operator + ";" + "opt:" + paymentOption + ";" + "phone:" + mobilePhone.getString() + ";" + "curr:" + currency + ";" + "amount:" + amountField.getString() + ";");
            } else showMessage("Помощь", "Некорректно введен номер телефона");
          } else showMessage("Ошибка", "Некорректно введена сумма пополнения. Введите целое число (сумму пополнения в рублях) в диапазоне от 100 до 5000 рублей");
        }
        else
        //return into previous screen
        if (action == backCommand)
		    {
          createScreen("PastMobilemenu");
          display.setCurrent(purseMenu);
        }
        else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("MobileForm"));
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      if (screen == invoiceMenu)
      {
					// invoices menu
        if (action == List.SELECT_COMMAND)
        {
          int which = invoiceMenu.getSelectedIndex();
          // Index 0 issues an invoice via the currency list, while 1 pays and 2 refuses an invoice
          // by its code. The pay/cancel form is rebuilt every time to match invoiceAction.
          if (which == 0) {
            createScreen("Currencymenu");
            currencyMenu.setTitle("Выписка счета");
            display.setCurrent(currencyMenu);
            // This is set after the currency list is shown but before the user can pick from it,
            // so the currencyMenu handler sees the invoice target.
            transferTarget = "CreateInvoiceForm";
          } else if (which == 1) {
            //pay invoice
            invoiceAction = "pay";
            createScreen("PayCancelInvoiceForm");
            display.setCurrent(payCancelForm);
          } else if (which == 2) {
          //cancel invoice
            invoiceAction = "cancel";
            createScreen("PayCancelInvoiceForm");
            display.setCurrent(payCancelForm);
          }
        }
        else
          //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("Invoicemenu"));
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      if (screen == invoiceForm)
      {
        if (action == writeOffCommand)
        {
          // Uses the same checks as the phone transfer, then sends createinv with phone, currency
          // and amount.
          if (isNumeric(invoiceAmount.getString())) {
            if (isValidPhone(invoicePhone.getString())) {
              //send perform request
              sendRequest("createinv;" + "phone:" + invoicePhone.getString() + ";" + "curr:" + currency + ";" + "amount:" + invoiceAmount.getString() + ";");
            } else showMessage("Ошибка", "Некорректно введен номер телефона");
          } else showMessage("Ошибка", "Некорректно введена сумма пополнения");
        }
        else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("CreateInvoiceForm"));
        }
        else
        //return into previous screen
        if (action == backCommand)
		    {
          createScreen("Currencymenu");
          display.setCurrent(currencyMenu);
        }
        else
          //cancel operation, return to main menu
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      if (screen == payCancelForm)
      {
        // The invoice code is sent as entered, with no length or format check.
        if (action == payCommand)
        {
          //pays the invoice by its code
          sendRequest("payinv;" + invoiceCode.getString() + ";");
        }
        else
        if (action == cancelInvoiceCommand)
        {
          //cancels the invoice by its code
          sendRequest("cancelinv;" + invoiceCode.getString() + ";");
        }
        else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("PayCancelInvoiceForm"));
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
          //WM card refill request
		if (screen == paymerForm)
      {
        if (action == submitCommand)
        {
          // The card number and auth code each need only more than two characters, although the
          // fields allow 10 and 20. The amount must pass isNumeric.
          if (cardNumber.getString().length() > 2) {
            if (cardAuthCode.getString().length() > 2) {
              if (isNumeric(paymerAmount.getString())) {
                //send perform request
                sendRequest("paymer;" + "num:" + cardNumber.getString() + ";" + "pin:" + cardAuthCode.getString() + ";" + "amount:" + paymerAmount.getString() + ";");
              } else showMessage("Помощь", "Некорректно введена сумма пополнения");
            } else showMessage("Ошибка", "Некорректно задан код авторизации WM-карты (ожидается 16 цифр)");
          } else showMessage("Ошибка", "Некорректно задан номер WM-карты");
        }
        else
        //help command is performed
        if (action == helpCommand)
        {
          showMessage("Помощь", getHelpText("WMCardForm"));
        }
        else
        {
          resetScreens();
          display.setCurrent(mainMenu);
        }
      }
      else
      {
        // any screen
        if (action == backCommand)
        {
          // return to the main menu
		      resetScreens();
          display.setCurrent(mainMenu);
        }
      }
    }

	public void pauseApp()
    {
    }

    public void destroyApp(boolean unconditional)
    {
		    // Delegates to exitApp, which calls notifyDestroyed.
		    exitApp();
    }

    private void exitApp()
	{
      notifyDestroyed();
     return;
    }

  //Load the last paid mobile phone from recordStore
  private void loadSavedPhone()
  {
    // readRecord gives "0" when record 4 is missing. Any value shorter than 9 characters is turned
    // into "0", whose length fails the greater-than-3 test, so savedPhone keeps its empty default.
    String savedPhoneString = readRecord(4);
    if (!isValidPhone(savedPhoneString)) savedPhoneString = "0";
    if (savedPhoneString.length() > 3) savedPhone = savedPhoneString;
  }


  private void loadMasterPhone()
  {
    // Follows the same pattern for record 2, so masterPhone stays empty unless the stored phone
    // has 9 or more characters.
    String masterPhoneString = readRecord(2);
    if (!isValidPhone(masterPhoneString)) masterPhoneString = "0";
    if (masterPhoneString.length() > 6) masterPhone = masterPhoneString;
  }
  //PIN-CODE Password protection loading
  private void loadPinCode()
  {
    // One-character values such as the "0" placeholder are ignored, leaving pinCode empty.
    // Two-character values do load, but they still do not trigger the prompt, which needs three.
    String pinCodeString = readRecord(3); //pinCode == 3
    if (pinCodeString.length() > 1) pinCode = pinCodeString;
  }

  private void initMainMenu()
  {
    // Builds Display and mainMenu once. Later calls do nothing, because display is then non-null.
    if (display == null)
    {
      display = Display.getDisplay(this);
      if (mainMenu == null)
      {
	    mainMenu = new List("GSM Keeper - GPRS", List.IMPLICIT);
 		// The append order defines the indexes commandAction switches on, so the two must be kept
 		// in step.
 		mainMenu.append("Мой баланс", null);  //0 (zero based)
        mainMenu.append("Перевод средств", null);   //1
		mainMenu.append("Оплата мобильного", null);   //2 - MOBILE SUB-MENU
        mainMenu.append("Счета", null);   //3
        mainMenu.append("Пополнение", null);   //4
		mainMenu.append("Настройки", null);   //5
        // The main menu carries only Exit.
        mainMenu.addCommand(exitCommand);
        mainMenu.setCommandListener(this);
      }
    }
  }

  private void createScreen(String screenName)
  {
    // Builds the named screen only when its field is null, so repeated calls reuse the cached
    // screen and keep any text already entered; resetScreens nulls the fields to force a rebuild.
    // An unknown name, or a name whose screen already exists, does nothing.
    if ((screenName == "Balancemenu") && (balanceMenu == null))
    {
       balanceMenu = new List("Состояние счета", List.IMPLICIT);
       balanceMenu.append("Отправить запрос", null);
       balanceMenu.addCommand(cancelCommand);
       balanceMenu.addCommand(helpCommand);
       balanceMenu.setCommandListener(this);
    } else if ((screenName == "Transfermenu") && (transferMenu == null))
    {
       transferMenu = new List("Тип перевода", List.IMPLICIT);
       transferMenu.append("На телефон", null);
       transferMenu.append("На WM-кошелек", null);
       transferMenu.addCommand(cancelCommand);
       transferMenu.addCommand(helpCommand);
       transferMenu.setCommandListener(this);
    } else   if ((screenName == "Currencymenu") && (currencyMenu == null))
    {
       currencyMenu = new List("Перевод средств", List.IMPLICIT);
       currencyMenu.append("WMZ", null);
       currencyMenu.append("WMR", null);
       currencyMenu.append("WME", null);
       currencyMenu.addCommand(cancelCommand);
       currencyMenu.addCommand(helpCommand);
       currencyMenu.setCommandListener(this);
    } else if ((screenName == "Mobilemenu") && (mobileMenu == null))
    {
       mobileMenu = new List("Оплата мобильного", List.IMPLICIT);
       mobileMenu.append("МТС", null);
       mobileMenu.append("БиЛайн", null);
       mobileMenu.append("Мегафон", null);
       mobileMenu.addCommand(cancelCommand);
       mobileMenu.addCommand(helpCommand);
       mobileMenu.setCommandListener(this);
    } else if ((screenName == "PastMobilemenu") && (purseMenu == null))
    {
       purseMenu = new List("Выбор кошелька платежа", List.IMPLICIT);
       purseMenu.append("Платить с Z-кошелька", null);
       purseMenu.append("Платить с R-кошелька", null);
       purseMenu.addCommand(cancelCommand);
       purseMenu.addCommand(backCommand);
       purseMenu.addCommand(helpCommand);
       purseMenu.setCommandListener(this);
    }

    else if ((screenName == "Invoicemenu") && (invoiceMenu == null))
    {
       invoiceMenu = new List("Счета", List.IMPLICIT);
       invoiceMenu.append("Выписать", null);
       invoiceMenu.append("Оплатить", null);
       invoiceMenu.append("Отказаться", null);
       invoiceMenu.addCommand(cancelCommand);
       invoiceMenu.addCommand(helpCommand);
       invoiceMenu.setCommandListener(this);
    } else if ((screenName == "Beelinemenu") && (beelineMenu == null))
    {
       beelineMenu = new List("Тип номера БиЛайн", List.IMPLICIT);
       beelineMenu.append("Би+ Москва", null);
       beelineMenu.append("Би+ регионы", null);
       beelineMenu.append("БиЛайн Москва", null);
       beelineMenu.append("БиЛайн регионы", null);
       beelineMenu.addCommand(cancelCommand);
       beelineMenu.addCommand(backCommand);
       beelineMenu.setCommandListener(this);
    } else if ((screenName == "TransferPhoneForm") && (transferPhoneForm == null))
    {
      transferPhoneForm = new Form("Перевод на телефон");
      // The maximum sizes limit input to 11 characters for the phone and 8 for the amount.
      transferPhone = new TextField("Телефон:", "", 11, TextField.ANY);
      transferAmount = new TextField("Cумма:", "0.00", 8, TextField.ANY);
      transferPhoneForm.addCommand(backCommand);
      transferPhoneForm.addCommand(cancelCommand);
      transferPhoneForm.addCommand(submitCommand);
      transferPhoneForm.addCommand(helpCommand);
      transferPhoneForm.append(transferPhone);
      transferPhoneForm.append(transferAmount);
      transferPhoneForm.setCommandListener(this);
    } else if ((screenName == "TransferPurseForm") && (transferPurseForm == null))
    {
      transferPurseForm = new Form("Перевод на WM-кошелек");
      // The label gets its currency letter later, from the currencyMenu handler.
      purseField = new TextField("-кошелек (только цифры):", "", 12, TextField.ANY);
      purseAmount = new TextField("Сумма:", "0.00", 8, TextField.ANY);
      transferPurseForm.addCommand(backCommand);
      transferPurseForm.addCommand(cancelCommand);
      transferPurseForm.addCommand(submitCommand);
      transferPurseForm.addCommand(helpCommand);
      transferPurseForm.append(purseField);
      transferPurseForm.append(purseAmount);
      transferPurseForm.setCommandListener(this);
    }
    else if ((screenName == "MobileForm") && (mobileForm == null))
    {   //define  the  mobile  form  if necessary
      mobileForm = new Form("Оплата мобильного");
      mobilePhone = new TextField("Телефон:", "", 15, TextField.ANY);
      // The amount starts at 100, the lowest value isValidAmount accepts. The field holds 4
      // characters, so up to 9999 can be typed, and the 5000 limit is enforced on submit.
      amountField = new TextField("Сумма:", "100", 4, TextField.ANY);
      mobileForm.addCommand(cancelCommand);
      mobileForm.addCommand(backCommand);
      mobileForm.addCommand(submitCommand);
      mobileForm.addCommand(helpCommand);
      mobileForm.append(mobilePhone);
      mobileForm.append(amountField);
      // Prefills the last used phone when loadSavedPhone found a valid one.
      if (savedPhone.length() > 3) mobilePhone.setString(savedPhone);
      //add actual screen to appropriate listener
      mobileForm.setCommandListener(this);
    }
    else if ((screenName == "CreateInvoiceForm") && (invoiceForm == null))
    {   //define  the  invoice  form  if necessary
      invoiceForm = new Form("Выписка счета");
      invoicePhone = new TextField("Телефон", "", 11, TextField.ANY);
      invoiceAmount = new TextField("Сумма:", "0.00", 8, TextField.ANY);
      invoiceForm.addCommand(cancelCommand);
      invoiceForm.addCommand(backCommand);
      invoiceForm.addCommand(helpCommand);
      invoiceForm.addCommand(writeOffCommand);
      invoiceForm.append(invoicePhone);
      invoiceForm.append(invoiceAmount);
      invoiceForm.setCommandListener(this);
    }
    else if (screenName == "PayCancelInvoiceForm")
    {
      // Unlike the other screens, this form is always rebuilt, because its title and command
      // depend on invoiceAction.
      if (payCancelForm != null) payCancelForm = null;
      //payment or cancel operation?
      if (invoiceAction == "pay")
      {
        payCancelForm = new Form("Оплата счета");
        payCancelForm.addCommand(payCommand);
      }
      else //cancel action
      {
        payCancelForm = new Form("Отказ от оплаты");
        payCancelForm.addCommand(cancelInvoiceCommand);
      }
      // The code field allows up to 10 characters.
      invoiceCode = new TextField("Уникальный код:", "", 10, TextField.ANY);
      payCancelForm.addCommand(cancelCommand);
      payCancelForm.addCommand(helpCommand);
      payCancelForm.append(invoiceCode);
      payCancelForm.setCommandListener(this);
    }
    else if ((screenName == "PaymerForm") && (paymerForm == null))
    {
      paymerForm = new Form("Пополнение с WM-карты");
      // The sizes allow a card number of up to 10 characters and an auth code of up to 20.
      cardNumber = new TextField("Номер карты", "", 10, TextField.ANY);   //no more than 10 digits
      cardAuthCode = new TextField("Код авторизации", "", 20, TextField.ANY);  //16-digit code
      paymerAmount = new TextField("Сумма", "", 16, TextField.ANY);
      paymerForm.append(cardNumber);
      paymerForm.append(cardAuthCode);
      paymerForm.append(paymerAmount);
      paymerForm.addCommand(cancelCommand);
      paymerForm.addCommand(helpCommand);
      paymerForm.addCommand(submitCommand);
      // The amount field is given its "0.00" default after the form has been assembled.
      paymerAmount.setString("0.00");
      paymerForm.setCommandListener(this);
    }
    else if ((screenName == "Optionsmenu") && (optionsMenu == null))
    {
       optionsMenu = new List("GSM Keeper - GPRS", List.IMPLICIT);
       optionsMenu.append("Смена телефона", null);
       optionsMenu.append("Защита", null);
       optionsMenu.addCommand(cancelCommand);
      optionsMenu.setCommandListener(this);
    }
    else if ((screenName == "PINCodeForm") && (this.pinForm == null))
    {
      this.pinForm = new Form("GSM Keeper - GPRS");
      // Creating this form replaces the shared pinField, so the PIN check reads this form's field
      // from here on.
      pinField = new TextField("Защитный код:", "", 10, TextField.ANY);
      this.pinForm.append(pinField);
      this.pinForm.addCommand(okCommand);
      this.pinForm.addCommand(exitCommand);
      this.pinForm.setCommandListener(this);
    }
    else if ((screenName == "RegForm") && (regForm == null))
    {
      //form to change master-code
      regForm = new Form("GSM Keeper - GPRS");
      regPhoneField = new TextField("Ваш номер телефона в международном формате:", "", 20, TextField.ANY);
      masterCodeField = new TextField("Мастер-код:", "", 20, TextField.ANY);
      try {
        // Prefills the phone when a registered one of 9 or more characters has been loaded.
        if (masterPhone.length() >= 9) regPhoneField.setString(masterPhone);
      } catch (Exception ex) {}
      regForm.append(regPhoneField);
      regForm.append(masterCodeField);
      regForm.addCommand(okCommand);
      regForm.addCommand(helpCommand);
      regForm.addCommand(cancelCommand);
      regForm.setCommandListener(this);
    } else if ((screenName == "newPINCodeForm") && (newPinForm == null))
    {
      newPinForm = new Form("GSM Keeper - GPRS");
      // Creating this form replaces the shared pinField as well, so the PIN edit reads this form's
      // field.
      pinField = new TextField("Защитный код:", "", 10, TextField.ANY);
      // Shows the current PIN when it is longer than one character.
      if (pinCode.length() > 1) pinField.setString(pinCode);
      newPinForm.append(pinField);
      newPinForm.addCommand(okCommand);
      newPinForm.addCommand(removeProtectionCommand);
      newPinForm.addCommand(helpCommand);
      newPinForm.addCommand(cancelCommand);
      newPinForm.setCommandListener(this);
    }
  }

  private void showAlert(String label, String message, Displayable screen)
  {
    // Builds a modal alert that stays until the user dismisses it. The error label gives it the
    // error type.
    Alert alert = new Alert(label);
    alert.setString(message);
    alert.setTimeout(Alert.FOREVER);
    if (label.compareTo("Ошибка") == 0)
      alert.setType(AlertType.ERROR);
    // With a screen, the alert returns to that screen. Without one, the display goes back to
    // whichever screen was current.
    if (screen != null)
    {
      display.setCurrent(alert, screen);
      screen.notify();
    }
    else
    {
      display.setCurrent(alert);
    }
  }

  //simplified showAlert(String, String, null);
  private void showMessage(String label, String message)
  {
    // Every alert in this class goes through here, so none of them passes a return screen.
    showAlert(label, message, null);
  }

  protected void startApp()
      throws MIDletStateChangeException {
    // The first call creates Display and the main menu.
    if (display == null) {
      initMainMenu();
    }
    if (!initialized) {
      // masterPhone must be loaded before verifyMasterCode, which requires it to be at least 9
      // characters.
      loadMasterPhone();
      if (verifyMasterCode()) {
        //check if pincode is defined
        loadPinCode();
        loadSavedPhone();
        // A PIN of three or more characters routes through pinForm; otherwise the main menu is
        // shown directly.
        if (pinCode.length() >= 3) {
          createScreen("PINCodeForm");
          display.setCurrent(pinForm);
        } else {
          display.setCurrent(mainMenu);
        }
      } else { //if MasterCode is not defined
        // Without a valid registration, all four records are reset to "0" in ID order. On an empty
        // store this creates records 1 to 4, so the IDs used elsewhere line up.
        writeRecord("0", 1);    //master-code
        writeRecord("0", 2); //phone
        writeRecord("0", 3); //password
        writeRecord("0", 4); //savedPhone
        createScreen("RegForm");   //initializing needed screen
        // Registration is the only way forward from here, and cancelling it exits because
        // encodedKey is still empty.
        display.setCurrent(regForm);
      }
    }
  }
}
