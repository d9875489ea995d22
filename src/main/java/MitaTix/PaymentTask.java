package MitaTix;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

//Sends an encoded request to the PayNet server over GPRS (HTTP POST) and shows its answer
public class PaymentTask extends Thread
{
  private Display display;
  private Displayable mainMenu;
  private Displayable retScreen;
  private String request;
  private String phone;

  public PaymentTask(Display display, Displayable mainMenu, Displayable retScreen)
  {
    this.display = display;
    this.mainMenu = mainMenu;
    this.retScreen = retScreen;
  }

  //sends the request of the master phone in a thread of its own, so the screen is not blocked
  public void send(String request, String phone)
  {
    this.request = request;
    this.phone = phone;
    // A Thread starts only once, so each request needs a new PaymentTask; a second send on this
    // one throws IllegalThreadStateException.
    start();
  }

  public void run()
  {
    String url = System.getProperty("paynet.url");
    // The system property paynet.url is read at each run and overrides the default server address.
    if (url == null) url = "http://www.paynet.example/";
    HttpConnection con = null;
    try {
      con = (HttpConnection) Connector.open(url);
      con.setRequestMethod(HttpConnection.POST);
      con.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
      //body: the master phone on the first line, the encoded request on the second
      OutputStream out = con.openOutputStream();
      // The phone goes before the first newline, so it must not contain one itself.
      out.write((phone + "\n" + request).getBytes("UTF-8"));
      out.close();
      // Any status but 200 goes to the catch below, so the user sees the connection error and
      // returns to the main menu instead of retScreen.
      if (con.getResponseCode() != HttpConnection.HTTP_OK)
        throw new IOException("HTTP " + con.getResponseCode());
      InputStream in = con.openInputStream();
      ByteArrayOutputStream answer = new ByteArrayOutputStream();
      int b;
      while ((b = in.read()) != -1) answer.write(b);
      in.close();
      show("ПэйНет", new String(answer.toByteArray(), "UTF-8"), AlertType.INFO, retScreen);
    } catch (Exception ex) {
      show("Ошибка", "Нет связи с сервером ПэйНет (" + ex.getMessage() + "). Проверьте настройки GPRS.", AlertType.ERROR, mainMenu);
    } finally {
      try {
        // Close errors are ignored so they cannot replace the alert already shown.
        if (con != null) con.close();
      } catch (IOException ex) {}
    }
  }

  private void show(String label, String message, AlertType type, Displayable next)
  {
    Alert alert = new Alert(label, message, null, type);
    // The alert stays until dismissed, and then next is shown.
    alert.setTimeout(Alert.FOREVER);
    display.setCurrent(alert, next);
  }
}
