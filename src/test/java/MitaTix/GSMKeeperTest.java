package MitaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import paynet.PayNetServer;

// GSM Keeper as the phone runs it: MicroEmulator's headless host, requests to the PayNet stand-in on loopback
public class GSMKeeperTest {
  /**
   * The server is registered with this phone and derives its key from CODE by the same
   * multiply-and-add that KeyEncoder.encode(long) applies, so only requests encoded under this
   * code decode to readable text.
   */
  static final String PHONE = "79101234567";
  static final String CODE = "1234567890";
  static HttpServer server;
  static String url;
  GSMKeeper midlet;
  Display display;

  @BeforeClass
  public static void startServer() throws Exception {
    // Binding port 0 makes the OS pick an unused port, which is read back and then released.
    int port = freePort();
    server = PayNetServer.start(port, PHONE, CODE);
    url = "http://127.0.0.1:" + port + "/";
  }

  @AfterClass
  public static void stopServer() {
    server.stop(0);
  }

  // each test starts on the main menu of a phone registered anew
  @Before
  public void registered() throws Exception {
    // Set before every test because changedPhoneSendsWithTheNewKey and lostConnectionIsReported
    // point the property at other ports.
    System.setProperty("paynet.url", url);
    // The headless host is launched only once, and later tests reuse the MIDlet that is already
    // running.
    if (!(MIDletBridge.getCurrentMIDlet() instanceof GSMKeeper))
      Headless.main(new String[] {"--usesystemclassloader", "MitaTix.GSMKeeper"});
    midlet = (GSMKeeper) MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(midlet);
    try {
      // On the very first run the store may not exist yet, so any failure to delete it is ignored.
      RecordStore.deleteRecordStore("Telepat");
    } catch (Exception e) {
    }
    // With the store gone, restart shows the registration form, whose first two fields are the
    // phone and the master-code.
    restart();
    fill(PHONE, CODE);
    assertSame(mainMenu(), press("OK"));
  }

  @Test
  public void firstStartRegistersThePhone() throws Exception {
    // The store that @Before filled is deleted again so that the registration form can be tested.
    RecordStore.deleteRecordStore("Telepat");
    Displayable regForm = restart();
    assertEquals("GSM Keeper - GPRS", regForm.getTitle());
    // A 7-digit phone is rejected before the code is checked, whereas the 11-digit PHONE is
    // accepted.
    fill("7910123", CODE);
    assertEquals("Слишком короткий номер телефона.", alertText(press("OK")));
    dismiss();
    fill(PHONE, "123456789");
    assertTrue(alertText(press("OK")).startsWith("Некорректно введен мастер-код"));
    dismiss();
    // Ten characters passes the length check that rejected nine, but the letters make saving fail.
    fill(PHONE, "12345abcde");
    assertTrue(alertText(press("OK")).startsWith("Ошибка сохранения мастер-кода"));
    dismiss();
    fill(PHONE, CODE);
    assertSame(mainMenu(), press("OK"));
    // Registration writes the code to record 1 and the phone to record 2, and with both present a
    // restart goes straight to the main menu.
    assertEquals(CODE, record(1));
    assertEquals(PHONE, record(2));
    assertSame(mainMenu(), restart());
  }

  @Test
  public void pinProtectsTheStart() throws Exception {
    select(5);
    select(1);
    fill("12");
    assertEquals("Требуется не менее 3 цифр.", alertText(press("OK")));
    dismiss();
    fill("1234");
    assertEquals("Защита", ((List) press("OK")).getString(1));
    // The PIN is kept as record 3.
    assertEquals("1234", record(3));
    restart();
    // After a restart the PIN prompt is the first form and stands in front of the main menu.
    fill("999");
    assertEquals("Неверный защитный код.", alertText(press("OK")));
    dismiss();
    fill("1234");
    assertSame(mainMenu(), press("OK"));
    // a new PIN set after the check is the one asked for next
    select(5);
    select(1);
    fill("5678");
    press("OK");
    restart();
    fill("5678");
    assertSame(mainMenu(), press("OK"));
    select(5);
    select(1);
    // Removing the PIN lets the following restart skip the prompt.
    assertEquals("Защита", ((List) press("Снять защиту")).getString(1));
    assertSame(mainMenu(), restart());
  }

  @Test
  public void balanceRequestIsAnswered() throws Exception {
    select(0);
    String answer = alertText(select(0));
    // The server's receipt is "Принят запрос " plus the operation and then one line per remaining
    // field, so "getmebalance" is the request's second field.
    assertTrue(answer, answer.startsWith("Принят запрос balance\ngetmebalance"));
    assertSame(mainMenu(), dismiss());
  }

  @Test
  public void transferToPhone() throws Exception {
    select(1);
    select(0);
    select(1);
    fill("791012", "10.50");
    assertEquals("Некорректно введен номер телефона", alertText(press("OK")));
    dismiss();
    fill(PHONE, "10.50");
    // Traced: the clear suffix "v=G1.3;" is appended after decoding, and splitting on ";" gives
    // "curr:WMR" → "curr: WMR" and "v=G1.3" → "v: G1.3", where replaceFirst changes the first ":"
    // or "=" into ": ".
    assertEquals("Принят запрос transferphone\ncurr: WMR\nphone: 79101234567\namount: 10.50\nv: G1.3", alertText(press("OK")));
  }

  @Test
  public void transferToPurse() throws Exception {
    select(1);
    select(1);
    select(2);
    fill("12345678901", "3.00");
    // Eleven digits fails and twelve is accepted, as the alert text says.
    assertEquals("Некорректно введен номер кошелька. Ожидается 12 цифр.", alertText(press("OK")));
    dismiss();
    fill("123456789012", "3.00");
    assertTrue(alertText(press("OK")).startsWith("Принят запрос transferpurse\ncurr: WME\npurse: 123456789012\namount: 3.00"));
  }

  @Test
  public void mobileTopUpRemembersThePhone() throws Exception {
    select(2);
    select(1);
    select(2);
    select(1);
    fill("79031234567", "99");
    // "99" is refused while "150" is sent.
    assertTrue(alertText(press("OK")).startsWith("Некорректно введена сумма пополнения"));
    dismiss();
    fill("79031234567", "150");
    assertTrue(alertText(press("OK")).startsWith("Принят запрос fill\nBEELINE\nopt: beeline-m\nphone: 79031234567\ncurr: WMR\namount: 150"));
    // The top-up phone is saved as record 4, and after a restart the form reached through the same
    // menu path shows it in its first field.
    assertEquals("79031234567", record(4));
    dismiss();
    restart();
    select(2);
    press("Отмена");
    select(2);
    select(2);
    Form form = (Form) select(0);
    assertEquals("79031234567", ((TextField) form.get(0)).getString());
  }

  @Test
  public void mobileAmountIsWholeRoubles() throws Exception {
    select(2);
    select(0);
    select(0);
    // Both a fractional amount and one containing a non-digit are refused.
    for (String amount : new String[] {"15.5", "1x0"}) {
      fill("79031234567", amount);
      assertTrue(alertText(press("OK")).startsWith("Некорректно введена сумма пополнения"));
      dismiss();
    }
  }

  @Test
  public void invoiceIsWrittenOut() throws Exception {
    select(3);
    select(0);
    select(0);
    fill("79161234567", "12.00");
    assertTrue(alertText(press("Выписать")).startsWith("Принят запрос createinv\nphone: 79161234567\ncurr: WMZ\namount: 12.00"));
  }

  @Test
  public void invoiceIsPaid() throws Exception {
    select(3);
    select(1);
    fill("Счёт-7");
    assertTrue(alertText(press("Оплатить")).startsWith("Принят запрос payinv\nСчёт-7"));
  }

  @Test
  public void invoiceIsCancelled() throws Exception {
    select(3);
    select(2);
    fill("A1B2C3");
    assertTrue(alertText(press("OK")).startsWith("Принят запрос cancelinv\nA1B2C3"));
  }

  @Test
  public void refillFromCard() throws Exception {
    select(4);
    fill("12", "1234567890123456", "25.00");
    assertEquals("Некорректно задан номер WM-карты", alertText(press("OK")));
    dismiss();
    fill("1234567", "1234567890123456", "25.00");
    assertTrue(alertText(press("OK")).startsWith("Принят запрос paymer\nnum: 1234567\npin: 1234567890123456\namount: 25.00"));
  }

  @Test
  public void changedPhoneSendsWithTheNewKey() throws Exception {
    // The two servers know the same phone but different master-codes, so a request succeeds on
    // only the one whose code matches the key the phone currently uses.
    HttpServer other = PayNetServer.start(freePort(), "79269876543", "5555555555");
    HttpServer oldCode = PayNetServer.start(freePort(), "79269876543", CODE);
    try {
      select(5);
      select(0);
      fill("79269876543", "5555555555");
      assertSame(mainMenu(), press("OK"));
      System.setProperty("paynet.url", "http://127.0.0.1:" + other.getAddress().getPort() + "/");
      select(0);
      assertTrue(alertText(select(0)).startsWith("Принят запрос balance"));
      dismiss();
      System.setProperty("paynet.url", "http://127.0.0.1:" + oldCode.getAddress().getPort() + "/");
      select(0);
      // Under the wrong key the XOR yields either invalid UTF-8, which makes decode return null,
      // or text whose first field is not a known operation, and both cases produce this message.
      assertTrue(alertText(select(0)).startsWith("Ошибка: запрос не расшифрован"));
    } finally {
      other.stop(0);
      oldCode.stop(0);
    }
  }

  @Test
  public void lostConnectionIsReported() throws Exception {
    // Nothing listens on a freshly found port, so PaymentTask's catch shows an ERROR alert that
    // returns to the main menu.
    System.setProperty("paynet.url", "http://127.0.0.1:" + freePort() + "/");
    select(0);
    Alert alert = (Alert) select(0);
    assertEquals("Ошибка", alert.getTitle());
    assertSame(AlertType.ERROR, alert.getType());
    assertSame(mainMenu(), dismiss());
  }

  @Test
  public void helpShowsTheScreensText() throws Exception {
    select(0);
    assertEquals("Выберите [Отправить запрос]", alertText(press("Помощь")));
    dismiss();
    press("Отмена");
    select(3);
    assertEquals("Выберите тип операции по счетам", alertText(press("Помощь")));
  }

  @Test
  public void exitEndsTheMidlet() throws Exception {
    press("Выход");
    // Polls for up to 100 × 50 ms = 5 s until the host replaces the MIDlet with its launcher.
    for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(50);
    assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
  }

  // -- the user's keys, and what the phone shows

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  // the host starts (or resumes) the MIDlet; the screen it sets is shown after the events queued before
  Displayable restart() throws Exception {
    // Waiting on the latch for up to 5 s makes sure the screen set by startApp has been applied
    // before it is read.
    MIDletBridge.getMIDletAccess(midlet).startApp();
    CountDownLatch shown = new CountDownLatch(1);
    display.callSerially(shown::countDown);
    shown.await(5, TimeUnit.SECONDS);
    return display.getCurrent();
  }

  Displayable mainMenu() throws Exception {
    // Read through reflection from GSMKeeper's private field, so the field's name must stay
    // "mainMenu".
    java.lang.reflect.Field menu = GSMKeeper.class.getDeclaredField("mainMenu");
    menu.setAccessible(true);
    return (Displayable) menu.get(midlet);
  }

  void fill(String... values) {
    Form form = (Form) display.getCurrent();
    // Values go into form items in order, so the i-th value must match the i-th item, and that
    // item must be a TextField.
    for (int i = 0; i < values.length; i++) ((TextField) form.get(i)).setString(values[i]);
  }

  Displayable select(int index) throws Exception {
    ((List) display.getCurrent()).setSelectedIndex(index, true);
    // SELECT_COMMAND is the command an implicit List fires when an element is chosen.
    return press(List.SELECT_COMMAND);
  }

  Displayable press(String label) throws Exception {
    // Matches on the label alone, so the first command with that label is pressed.
    for (Object command : (Vector<?>) call("getCommands", display.getCurrent()))
      if (((Command) command).getLabel().equals(label)) return press((Command) command);
    throw new AssertionError("no command " + label + " on " + display.getCurrent().getTitle());
  }

  Displayable dismiss() throws Exception {
    return press(Alert.DISMISS_COMMAND);
  }

  // presses the command on the current screen and waits for the next screen
  Displayable press(Command command) throws Exception {
    Displayable screen = display.getCurrent();
    ((CommandListener) call("getCommandListener", screen)).commandAction(command, screen);
    // Waits up to 200 × 25 ms = 5 s; if the screen never changes, the unchanged screen is
    // returned.
    for (int i = 0; i < 200 && display.getCurrent() == screen; i++) Thread.sleep(25);
    return display.getCurrent();
  }

  static Object call(String method, Displayable screen) throws Exception {
    // Looked up on Displayable itself, so these non-public getters must be declared there by the
    // emulator.
    Method getter = Displayable.class.getDeclaredMethod(method);
    getter.setAccessible(true);
    return getter.invoke(screen);
  }

  static String alertText(Displayable screen) {
    return ((Alert) screen).getString();
  }

  static String record(int id) throws Exception {
    // Opened with createIfNecessary false, so the store must already exist; ids start at 1 and the
    // bytes are decoded in the platform's default charset.
    RecordStore store = RecordStore.openRecordStore("Telepat", false);
    String value = new String(store.getRecord(id));
    store.closeRecordStore();
    return value;
  }
}
