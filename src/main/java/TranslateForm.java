/*
 * Sends text to a web translation service on a background thread and shows the source and
 * translated text in this form. The constructor makes the form current and then starts the thread,
 * so run fills the form while it is on screen. The translation is stored in app.result, which OK
 * shows in a full-screen text box and Back clears.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

final class TranslateForm extends Form implements Runnable, CommandListener {
    private String text;
    private TextBox textBox;
    private Command okCommand = new Command("OK", Command.OK, 1);
    private Command backCommand = new Command("Назад", Command.BACK, 1);
    private final Main app;
    
    TranslateForm(Main app, String text) {
        super("Google");
        this.app = app;
        this.text = text;
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
        app.display.setCurrent(this);
        (new Thread(this)).start();
    }
    
    public final void commandAction(Command command, Displayable displayable) {
        // One listener serves both this form and the text box created on OK, so Back from either
        // calls showScreen(5) and empties app.result.
        if (command == this.backCommand) {
            this.app.showScreen(5);
            this.app.result = "";
        } else if (command == this.okCommand) {
            // The text box allows up to 5000 characters for the stored result.
            this.textBox = new TextBox("", this.app.result, 5000, TextField.ANY);
            this.textBox.addCommand(this.backCommand);
            this.textBox.setCommandListener(this);
            this.app.display.setCurrent(this.textBox);
        }

    }

    public final void run() {
        this.setTitle("Переводится...");
        String source = this.text;
        HttpConnection connection = null;
        InputStream input = null;

        try {
            // The language pair follows the selected index: 0 gives en to ru, 1 gives zh-CN to ru,
            // and any other index gives ru to en, with %7c being the URL-encoded vertical bar
            // between the codes.
            connection = (HttpConnection)Connector.open("http://ajax.googleapis.com/ajax/services/language/translate?v=1.0&q=" + UrlEncoder.encode(source) + (this.app.languageChoice.getSelectedIndex() == 0?"&langpair=en%7cru":(this.app.languageChoice.getSelectedIndex() == 1?"&langpair=zh-CN%7cru":"&langpair=ru%7cen")));
            connection.setRequestMethod("GET");
            input = connection.openInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            // Bytes are buffered until end of stream and the whole body is then decoded as UTF-8,
            // so multi-byte characters are not split.
            while(true) {
                int read;
                if((read = input.read()) == -1) {
                    byte[] bytes = output.toByteArray();
                    String response = new String(bytes, "UTF-8");
                    // Without the key, app.result keeps its previous value, and that value is
                    // appended.
                    if(response.indexOf("translatedText") != -1) {
                        // the translated text starts at a fixed offset of the JSON response
                        int end = response.indexOf("},", 36);
                        this.app.result = response.substring(36, end - 1);
                        this.append(source);
                        this.append("\nПеревод:");
                    }

                    this.append("\n" + this.app.result);
                    output.close();
                    break;
                }

                output.write(read);
            }
        } catch (Exception e) {
            // Any failure, whether while connecting, reading or parsing, appears as text in the
            // form instead of a result.
            this.append(e.toString());
        } finally {
            // Closes the stream before the connection, and close errors are ignored so the title
            // update below still runs.
            try {
                if (input != null) {
                    input.close();
                }
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException ignored) {
            }
        }

        // Set after both success and failure, showing that the request has finished.
        this.setTitle("Результат");
    }
}
