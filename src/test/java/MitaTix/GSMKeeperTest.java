package MitaTix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.Vector;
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
  static final String PHONE = "79101234567";
  static final String CODE = "1234567890";
  static HttpServer server;
  static String url;
  GSMKeeper midlet;
  Display display;

  @BeforeClass
  public static void startServer() throws Exception {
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
    System.setProperty("paynet.url", url);
    if (!(MIDletBridge.getCurrentMIDlet() instanceof GSMKeeper))
      Headless.main(new String[] {"--usesystemclassloader", "MitaTix.GSMKeeper"});
    midlet = (GSMKeeper) MIDletBridge.getCurrentMIDlet();
    display = Display.getDisplay(midlet);
    try {
      RecordStore.deleteRecordStore("Telepat");
    } catch (Exception e) {
    }
    restart();
    fill(PHONE, CODE);
    assertSame(mainMenu(), press("OK"));
  }

  @Test
  public void firstStartRegistersThePhone() throws Exception {
    RecordStore.deleteRecordStore("Telepat");
    Displayable regForm = restart();
    assertEquals("GSM Keeper - GPRS", regForm.getTitle());
    fill("7910123", CODE);
    assertEquals("Слишком короткий номер телефона.", alertText(press("OK")));
    dismiss();
    fill(PHONE, "123456789");
    assertTrue(alertText(press("OK")).startsWith("Некорректно введен мастер-код"));
    dismiss();
    fill(PHONE, "12345abcde");
    assertTrue(alertText(press("OK")).startsWith("Ошибка сохранения мастер-кода"));
    dismiss();
    fill(PHONE, CODE);
    assertSame(mainMenu(), press("OK"));
    assertEquals(CODE, record(1));
    assertEquals(PHONE, record(2));
    assertSame(mainMenu(), restart());
  }

  @Test
  public void balanceRequestIsAnswered() throws Exception {
    select(0);
    String answer = alertText(select(0));
    assertTrue(answer, answer.startsWith("Принят запрос balance\ngetmebalance"));
    assertSame(mainMenu(), dismiss());
  }

  // -- the user's keys, and what the phone shows

  static int freePort() throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  // the host starts (or resumes) the MIDlet
  Displayable restart() throws Exception {
    MIDletBridge.getMIDletAccess(midlet).startApp();
    Thread.sleep(200);
    return display.getCurrent();
  }

  Displayable mainMenu() throws Exception {
    java.lang.reflect.Field menu = GSMKeeper.class.getDeclaredField("mainMenu");
    menu.setAccessible(true);
    return (Displayable) menu.get(midlet);
  }

  void fill(String... values) {
    Form form = (Form) display.getCurrent();
    for (int i = 0; i < values.length; i++) ((TextField) form.get(i)).setString(values[i]);
  }

  Displayable select(int index) throws Exception {
    ((List) display.getCurrent()).setSelectedIndex(index, true);
    return press(List.SELECT_COMMAND);
  }

  Displayable press(String label) throws Exception {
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
    for (int i = 0; i < 200 && display.getCurrent() == screen; i++) Thread.sleep(25);
    return display.getCurrent();
  }

  static Object call(String method, Displayable screen) throws Exception {
    Method getter = Displayable.class.getDeclaredMethod(method);
    getter.setAccessible(true);
    return getter.invoke(screen);
  }

  static String alertText(Displayable screen) {
    return ((Alert) screen).getString();
  }

  static String record(int id) throws Exception {
    RecordStore store = RecordStore.openRecordStore("Telepat", false);
    String value = new String(store.getRecord(id));
    store.closeRecordStore();
    return value;
  }
}
