/*
 * Drives the editor's screens: a folder search collects class files and the class entries of ZIP
 * and JAR archives into found, and opening one parses it into a ClassFile shown as a two-line
 * class menu. From there the field and method lists lead to edit forms, and the methods list also
 * leads to the limits form. commandAction dispatches every command and list selection, and Back
 * follows the BACK table. Before an edit form is shown, classFile, editing, methodEditing,
 * methodAdding or selectedMethod are set here. Saving writes the class back to its file, or for an
 * archive entry to a new file beside the archive.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. Its screens by number: 0 the start screen, 1 the classes found, 2 the class menu
 * (mainScreen), 3 the fields, 4 the methods (editorScreen), 5 the translator, 6 the help topics.
 */
public final class Main extends MIDlet implements CommandListener {

    // The screen that Back leads to from each numbered screen.
    private static final int[] BACK = { 0, 0, 1, 2, 2, 0, 0 };
    // Access flag bits in the choice order of FieldEditForm and of MethodEditForm.
    private static final int[] FIELD_FLAGS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x40, 0x80 };
    /**
     * These bits are the method flags public, private, protected, static, final, synchronized,
     * native and abstract; the list above holds public, private, protected, static, final,
     * volatile and transient for fields.
     */
    private static final int[] METHOD_FLAGS = { 0x1, 0x2, 0x4, 0x8, 0x10, 0x20, 0x100, 0x400 };

    Display display;
    Lang lang;
    ClassFile classFile;
    /**
     * Index into classFile.methods of the method last chosen for editing or for its limits.
     */
    int selectedMethod;
    List mainScreen;
    List editorScreen;
    boolean editing;
    boolean methodEditing;
    boolean methodAdding;
    /**
     * Set true when a class is opened and again after each successful write.
     */
    boolean saved;
    String result = "";
    ChoiceGroup languageChoice;

    private Displayable[] screens;
    private TextField folderField;
    private TextField textField;
    private List foundList;
    private List fieldList;
    // The URLs of foundList's entries; an archive entry is the archive's URL, '!' and its name.
    private final Vector found = new Vector();
    private String classUrl;
    private Command backCommand;
    private Command searchCommand;
    private Command translatorCommand;
    private Command helpCommand;
    private Command exitCommand;
    private Command saveCommand;
    private Command addCommand;
    private Command limitsCommand;
    private Command translateCommand;

    /**
     * startApp is called again after pauseApp, so a set display means the screens are already
     * built and are kept.
     */
    public void startApp() {
        if (display != null) {
            return;
        }
        try {
            lang = new Lang();
        } catch (IOException e) {
            // A missing or unreadable text resource stops the start with an unchecked exception.
            throw new RuntimeException(e.toString());
        }
        display = Display.getDisplay(this);
        Enumeration roots = FileSystemRegistry.listRoots();
        folderField = new TextField("Папка", "file:///" + (roots.hasMoreElements() ? roots.nextElement() : ""), 500, TextField.ANY);
        Form start = new Form("Поиск class-файлов");
        start.append(folderField);
        foundList = new List("Найденные классы", List.IMPLICIT);
        // Both entries start blank and are overwritten by refreshFields and refreshMethods with
        // the counts; entry 0 leads to the fields, entry 1 to the methods.
        mainScreen = new List("Класс", List.IMPLICIT, new String[] { "", "" }, null);
        fieldList = new List("Поля", List.IMPLICIT);
        editorScreen = new List("Методы", List.IMPLICIT);
        textField = new TextField("Текст", "", 5000, TextField.ANY);
        languageChoice = new ChoiceGroup("Язык", Choice.EXCLUSIVE, new String[] { "Английский - русский", "Китайский - русский", "Русский - английский" }, null);
        Form translator = new Form("Переводчик");
        translator.append(textField);
        translator.append(languageChoice);
        // The order of this array gives the screen numbers used by showScreen and BACK.
        screens = new Displayable[] { start, foundList, mainScreen, fieldList, editorScreen, translator,
                new List("Помощь", List.IMPLICIT, EditorStrings.menuTitles, null) };
        backCommand = new Command(lang.get("29"), Command.BACK, 1);
        // Every screen but the start screen gets Back, and all of them report to this listener.
        for (int i = 0; i < screens.length; i++) {
            if (i > 0) {
                screens[i].addCommand(backCommand);
            }
            screens[i].setCommandListener(this);
        }
        searchCommand = command(start, "Поиск");
        translatorCommand = command(start, "Переводчик");
        helpCommand = command(start, "Помощь");
        exitCommand = command(start, "Выход");
        saveCommand = command(mainScreen, "Сохранить");
        addCommand = command(fieldList, "Добавить");
        // One Add command serves both the field and method lists; commandAction tells them apart
        // by the displayable.
        editorScreen.addCommand(addCommand);
        limitsCommand = command(editorScreen, lang.get("85"));
        translateCommand = command(translator, "Перевести");
        showScreen(0);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    private static Command command(Displayable screen, String label) {
        Command command = new Command(label, Command.SCREEN, 1);
        screen.addCommand(command);
        return command;
    }

    void showScreen(int n) {
        display.setCurrent(screens[n]);
    }

    static int selectedFieldIndex(Main main) {
        // List.getSelectedIndex gives -1 when the list has no selection.
        return main.fieldList.getSelectedIndex();
    }

    static void refreshFields(Main main) {
        main.mainScreen.set(0, "Поля: " + main.classFile.fieldCount, null);
    }

    static void refreshMethods(Main main) {
        main.mainScreen.set(1, "Методы: " + main.classFile.methodCount, null);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == backCommand) {
            // A help text is the one screen without a number, and it leads back to the topics.
            int back = 6;
            for (int i = 0; i < screens.length; i++) {
                if (screens[i] == displayable) {
                    // Example: from the methods list, screen 4, Back goes to BACK[4] = 2, the
                    // class menu.
                    back = BACK[i];
                }
            }
            showScreen(back);
        } else if (command == searchCommand) {
            search(folderField.getString());
        } else if (command == translatorCommand) {
            showScreen(5);
        } else if (command == helpCommand) {
            showScreen(6);
        } else if (command == exitCommand) {
            notifyDestroyed();
        } else if (command == saveCommand) {
            save();
        } else if (command == translateCommand) {
            new TranslateForm(this, textField.getString());
        } else if (command == addCommand && displayable == fieldList) {
            display.setCurrent(new FieldEditForm(this));
        } else if (command == addCommand) {
            methodAdding = true;
            display.setCurrent(new MethodEditForm(this));
        } else if (command == limitsCommand) {
            // The limits form gets the first Code attribute's max stack and max locals; a method
            // with no Code attribute leaves the screen unchanged.
            MethodInfo method = classFile.methods[selectedMethod = editorScreen.getSelectedIndex()];
            for (int i = 0; i < method.attributeCount; i++) {
                if (method.attributes[i] instanceof CodeAttribute) {
                    CodeAttribute code = (CodeAttribute) method.attributes[i];
                    display.setCurrent(new MaxLimitsForm(this, code.maxStack, code.maxLocals));
                    return;
                }
            }
        } else if (command == List.SELECT_COMMAND) {
            select(displayable, ((List) displayable).getSelectedIndex());
        }
    }

    private void select(Displayable list, int index) {
        if (list == foundList) {
            // found and foundList are filled in the same order, so the selected row's index gives
            // its URL.
            open((String) found.elementAt(index));
        } else if (list == mainScreen && index == 0) {
            fieldList.deleteAll();
            for (int i = 0; i < classFile.fieldCount; i++) {
                fieldList.append(classFile.getUtf8(classFile.fields[i].nameIndex) + " " + classFile.getUtf8(classFile.fields[i].descriptorIndex), null);
            }
            showScreen(3);
        } else if (list == mainScreen) {
            editorScreen.deleteAll();
            for (int i = 0; i < classFile.methodCount; i++) {
                editorScreen.append(classFile.getUtf8(classFile.methods[i].nameIndex) + " " + classFile.getUtf8(classFile.methods[i].descriptorIndex), null);
            }
            showScreen(4);
        } else if (list == fieldList) {
            FieldEntry field = classFile.fields[index];
            editing = true;
            // flags turns the access bits into the form's checkboxes in FIELD_FLAGS order.
            display.setCurrent(new FieldEditForm(this, flags(field.accessFlags, FIELD_FLAGS), classFile.getUtf8(field.nameIndex), classFile.getUtf8(field.descriptorIndex)));
        } else if (list == editorScreen) {
            MethodInfo method = classFile.methods[selectedMethod = index];
            methodEditing = true;
            display.setCurrent(new MethodEditForm(this, flags(method.accessFlags, METHOD_FLAGS), classFile.getUtf8(method.nameIndex), classFile.getUtf8(method.descriptorIndex)));
        } else {
            Form help = new Form(EditorStrings.menuTitles[index]);
            help.append(EditorStrings.helpTexts[index]);
            help.addCommand(backCommand);
            help.setCommandListener(this);
            display.setCurrent(help);
        }
    }

    // The access bits, one by one, as the checked choices of an edit form.
    private static boolean[] flags(int accessFlags, int[] bits) {
        // Example: accessFlags 0x9 with FIELD_FLAGS gives true at positions 0 and 3 (public and
        // static) and false elsewhere.
        boolean[] flags = new boolean[bits.length];
        for (int i = 0; i < bits.length; i++) {
            flags[i] = (accessFlags & bits[i]) != 0;
        }
        return flags;
    }

    private void search(String folder) {
        found.removeAllElements();
        foundList.deleteAll();
        try {
            find(folder);
        } catch (Exception e) {
            // A failure while walking the folder is shown over the start screen, and foundList
            // stays empty.
            alert(e.toString(), screens[0]);
            return;
        }
        if (found.size() == 0) {
            alert("Class-файлы не найдены: " + folder, screens[0]);
            return;
        }
        for (int i = 0; i < found.size(); i++) {
            foundList.append(((String) found.elementAt(i)).substring(folder.length()), null);
        }
        showScreen(1);
    }

    // Adds the class files under url, and the class entries of its ZIP and JAR archives, to found.
    private void find(String url) throws IOException {
        FileConnection file = (FileConnection) Connector.open(url, Connector.READ);
        try {
            if (file.isDirectory()) {
                for (Enumeration names = file.list(); names.hasMoreElements();) {
                    // A slash is added only when url lacks one, so folder and child name are
                    // joined without doubling it.
                    find(url + (url.endsWith("/") ? "" : "/") + names.nextElement());
                }
            } else if (url.endsWith(".class")) {
                found.addElement(url);
            } else if (url.endsWith(".zip") || url.endsWith(".jar")) {
                Vector names = new Vector();
                // The whole archive is loaded and ZipReader is given no entry name and the names
                // vector; of the names it yields, only those ending in .class are kept.
                ZipReader.read(read(file), null, names);
                for (int i = 0; i < names.size(); i++) {
                    if (((String) names.elementAt(i)).endsWith(".class")) {
                        found.addElement(url + "!" + names.elementAt(i));
                    }
                }
            }
        } finally {
            // The connection is closed even when listing or reading throws.
            file.close();
        }
    }

    private static byte[] read(FileConnection file) throws IOException {
        DataInputStream input = file.openDataInputStream();
        // The whole file is read into memory, its size cast to int.
        byte[] data = new byte[(int) file.fileSize()];
        input.readFully(data);
        input.close();
        return data;
    }

    private void open(String url) {
        // The '!' separates an archive's URL from the entry name; a plain class file has none.
        int bang = url.indexOf('!');
        try {
            FileConnection file = (FileConnection) Connector.open(bang < 0 ? url : url.substring(0, bang), Connector.READ);
            byte[] data = read(file);
            file.close();
            if (bang >= 0) {
                // With an entry name and no vector, ZipReader's result replaces the archive bytes
                // as the class data.
                data = ZipReader.read(data, url.substring(bang + 1), null);
            }
            classFile = new ClassFile(new DataInputStream(new ByteArrayInputStream(data)));
            classUrl = url;
            // A freshly loaded class matches its file, so it counts as saved.
            saved = true;
            refreshFields(this);
            refreshMethods(this);
            showScreen(2);
        } catch (Exception e) {
            alert(e.toString(), foundList);
        }
    }

    private void save() {
        String url = classUrl;
        int bang = url.indexOf('!');
        if (bang >= 0) {
            // A class from an archive goes into a file of its simple name in the archive's folder.
            url = url.substring(0, url.lastIndexOf('/', bang) + 1) + url.substring(Math.max(bang, url.lastIndexOf('/')) + 1);
        }
        try {
            // Opened read-write; an existing file is truncated to zero so a shorter class leaves
            // no old bytes behind, and a missing one is created.
            FileConnection file = (FileConnection) Connector.open(url);
            if (file.exists()) {
                file.truncate(0);
            } else {
                file.create();
            }
            DataOutputStream output = file.openDataOutputStream();
            classFile.write(output);
            output.close();
            file.close();
            // saved is set only after the write and close succeed; any failure shows its message
            // and returns to the class menu.
            saved = true;
            alert("Сохранено: " + url, mainScreen);
        } catch (Exception e) {
            alert(e.toString(), mainScreen);
        }
    }

    private void alert(String text, Displayable next) {
        // The alert shows first and the display moves to next when it is dismissed.
        display.setCurrent(new Alert("", text, null, AlertType.INFO), next);
    }
}
