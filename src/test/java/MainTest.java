/*
 * Drives the Main MIDlet end to end inside one headless MicroEmulator started for the whole class.
 * Each test puts class files or archives under the emulator's file root, fills screen fields
 * reached by reflection, fires commands and checks the screen shown next and the ClassFile held by
 * main. All tests share that one MIDlet, so each shows its first screen itself. current() waits
 * for the display's event queue before reading the screen.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class MainTest {

    static Main main;
    static Displayable start;
    static File root;
    static byte[] sample;

    @BeforeClass
    public static void startEmulator() throws Exception {
        File home = Files.createTempDirectory("home").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        root = new File(home, ".microemulator/filesystem/c");
        sample = ClassFileTest.sampleBytes();
        write("Sample.class", sample);
        Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Main" });
        main = (Main) MIDletBridge.getCurrentMIDlet();
        // display is assigned during the MIDlet's startup on another thread; polling waits for it.
        while (main.display == null) {
            Thread.sleep(50);
        }
        // The first entry of the private screens array is the start screen that showsHelpTopics
        // returns to.
        start = ((Displayable[]) get(main, "screens"))[0];
    }

    static void write(String path, byte[] data) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
    }

    static Object get(Object owner, String name) throws Exception {
        // getDeclaredField searches only the object's own runtime class, not its superclasses.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    // Runs the command held in owner's field of that name, as the screen shown delivers it.
    static void run(Object owner, String name) throws Exception {
        ((CommandListener) owner).commandAction((Command) get(owner, name), current());
    }

    // Chooses the item of the List shown.
    static void select(String item) throws Exception {
        List list = (List) current();
        list.setSelectedIndex(Arrays.asList(items(list)).indexOf(item), true);
        main.commandAction(List.SELECT_COMMAND, list);
    }

    // The screen shown once the display has handled what was asked of it.
    static Displayable current() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The countdown runs after the events already queued, so the screen read reflects earlier
        // commands; after five seconds it is read anyway.
        main.display.callSerially(done::countDown);
        done.await(5, TimeUnit.SECONDS);
        return main.display.getCurrent();
    }

    static String[] items(List list) {
        String[] items = new String[list.size()];
        for (int i = 0; i < items.length; i++) {
            items[i] = list.getString(i);
        }
        return items;
    }

    @Test
    public void searchesFoldersAndArchivesThenOpensAndSaves() throws Exception {
        // Bytes after the class are not read, so a save that keeps them would fail below.
        write("search/A.class", Arrays.copyOf(sample, sample.length + 9));
        write("search/sub/B.class", sample);
        write("search/sub/bad.class", "no class".getBytes());
        // The jar holds a deflated class in a folder, a text file and a stored class, covering
        // both ZipReader branches.
        ZipOutputStream jar = new ZipOutputStream(new FileOutputStream(new File(root, "search/sub/lib.jar")));
        jar.putNextEntry(new ZipEntry("p/C.class"));
        jar.write(sample);
        jar.putNextEntry(new ZipEntry("readme.txt"));
        jar.write("text".getBytes());
        ZipEntry stored = new ZipEntry("D.class");
        // A stored entry needs its size and CRC before putNextEntry.
        stored.setMethod(ZipEntry.STORED);
        stored.setSize(sample.length);
        CRC32 crc = new CRC32();
        crc.update(sample);
        stored.setCrc(crc.getValue());
        jar.putNextEntry(stored);
        jar.write(sample);
        jar.close();

        ((TextField) get(main, "folderField")).setString("file:///c/search");
        run(main, "searchCommand");
        String[] found = items((List) current());
        Arrays.sort(found);
        // Paths follow the folder text, and archive entries read as archive!entry. readme.txt is
        // missing while bad.class is listed, so entries are chosen by name, not content. Sorting
        // removes any dependence on listing order.
        assertArrayEquals(new String[] { "/A.class", "/sub/B.class", "/sub/bad.class", "/sub/lib.jar!D.class", "/sub/lib.jar!p/C.class" }, found);

        select("/sub/lib.jar!p/C.class");
        assertSame(main.mainScreen, current());
        // Sample has two fields, count and name, and two methods, total and its implicit
        // constructor.
        assertEquals("Поля: 2", main.mainScreen.getString(0));
        assertEquals("Методы: 2", main.mainScreen.getString(1));

        // A class from an archive is saved beside it; one from a file over that file.
        main.showScreen(1);
        select("/sub/lib.jar!D.class");
        run(main, "saveCommand");
        // The class taken from lib.jar is written as sub/D.class beside the archive.
        assertArrayEquals(sample, Files.readAllBytes(new File(root, "search/sub/D.class").toPath()));
        main.showScreen(1);
        select("/A.class");
        // Clearing saved first shows that this save set it.
        main.saved = false;
        run(main, "saveCommand");
        assertTrue(main.saved);
        // The file now equals sample, so the nine trailing bytes were dropped.
        assertArrayEquals(sample, Files.readAllBytes(new File(root, "search/A.class").toPath()));

        main.showScreen(1);
        select("/sub/bad.class");
        assertTrue(current() instanceof Alert);

        main.showScreen(0);
        ((TextField) get(main, "folderField")).setString("file:///c/missing/");
        run(main, "searchCommand");
        assertTrue(current() instanceof Alert);
    }

    // Opens Sample.class from the root folder and chooses line 0 (fields) or 1 (methods) of its menu.
    static void openSample(int line) throws Exception {
        main.showScreen(0);
        ((TextField) get(main, "folderField")).setString("file:///c/");
        run(main, "searchCommand");
        // The folder ends in '/', so the listed name has no leading slash.
        select("Sample.class");
        select(main.mainScreen.getString(line));
    }

    static void set(Object form, String field, String text) throws Exception {
        ((TextField) get(form, field)).setString(text);
    }

    static ChoiceGroup flags(Object form) throws Exception {
        return (ChoiceGroup) get(form, "flagsGroup");
    }

    // The class as a save writes it, read again.
    static ClassFile saved() throws Exception {
        // Its constant pool indexes match main.classFile, so names are looked up there.
        return ClassFileTest.parse(ClassFileTest.write(main.classFile));
    }

    @Test
    public void addsField() throws Exception {
        openSample(0);
        run(main, "addCommand");
        Object form = current();
        // Flag i stands for access bit 1 << i: index 0 public (0x1) plus index 3 static (0x8) give
        // 0x9.
        flags(form).setSelectedIndex(0, true);
        flags(form).setSelectedIndex(3, true);
        set(form, "nameField", "added");
        set(form, "typeField", "I");
        run(form, "okCommand");
        assertSame(main.mainScreen, current());
        assertEquals("Поля: 3", main.mainScreen.getString(0));
        FieldEntry field = saved().fields[2];
        assertEquals(0x9, field.accessFlags);
        assertEquals("added", main.classFile.getUtf8(field.nameIndex));
        assertEquals("I", main.classFile.getUtf8(field.descriptorIndex));
    }

    @Test
    public void editsField() throws Exception {
        openSample(0);
        select("name Ljava/lang/String;");
        assertTrue(main.editing);
        Object form = current();
        assertArrayEquals(new boolean[] { false, true, false, false, false, false, false }, selected(flags(form)));
        set(form, "nameField", "title");
        // backCommand leaves without storing the typed name, so the field is still called name.
        run(form, "backCommand");
        assertEquals("name", main.classFile.getUtf8(main.classFile.fields[1].nameIndex));

        select(main.mainScreen.getString(0));
        select("name Ljava/lang/String;");
        form = current();
        flags(form).setSelectedIndex(4, true);
        set(form, "nameField", "title");
        run(form, "okCommand");
        assertFalse(main.editing);
        FieldEntry field = saved().fields[1];
        // Private 0x2 plus index 4, final 0x10, gives 0x12.
        assertEquals(0x12, field.accessFlags);
        assertEquals("title", main.classFile.getUtf8(field.nameIndex));
    }

    static boolean[] selected(ChoiceGroup group) {
        boolean[] selected = new boolean[group.size()];
        group.getSelectedFlags(selected);
        return selected;
    }

    @Test
    public void addsMethod() throws Exception {
        openSample(1);
        run(main, "addCommand");
        assertTrue(main.methodAdding);
        Object form = current();
        flags(form).setSelectedIndex(0, true);
        run(form, "okCommand");
        assertFalse(main.methodAdding);
        assertEquals("Методы: 3", main.mainScreen.getString(1));
        MethodInfo method = saved().methods[2];
        assertEquals(0x1, method.accessFlags);
        // With only public chosen, the default name myMethod and descriptor ()V stay, followed by
        // an Exceptions attribute and then a Code attribute.
        assertEquals("myMethod()V", main.classFile.getUtf8(method.nameIndex) + main.classFile.getUtf8(method.descriptorIndex));
        assertEquals("Exceptions", main.classFile.getUtf8(method.attributes[0].nameIndex));
        assertTrue(method.attributes[1] instanceof CodeAttribute);
    }

    @Test
    public void editsMethod() throws Exception {
        openSample(1);
        select("total (IJLjava/lang/String;)J");
        assertTrue(main.methodEditing);
        assertEquals(1, main.selectedMethod);
        Object form = current();
        // total is static, index 3 (0x8); index 5 adds 0x20, giving 0x28.
        assertArrayEquals(new boolean[] { false, false, false, true, false, false, false, false }, selected(flags(form)));
        flags(form).setSelectedIndex(5, true);
        set(form, "nameField", "sum");
        run(form, "okCommand");
        assertFalse(main.methodEditing);
        MethodInfo method = saved().methods[1];
        assertEquals(0x28, method.accessFlags);
        assertEquals("sum", main.classFile.getUtf8(method.nameIndex));
    }

    @Test
    public void setsMaxStackAndLocals() throws Exception {
        openSample(1);
        main.editorScreen.setSelectedIndex(1, true);
        run(main, "limitsCommand");
        Object form = current();
        CodeAttribute code = (CodeAttribute) main.classFile.methods[1].attributes[0];
        assertEquals("" + code.maxLocals, ((TextField) get(form, "maxLocalsField")).getString());
        int maxLocals = code.maxLocals;
        set(form, "maxStackField", "");
        set(form, "maxLocalsField", "9");
        // An empty max stack is refused: the form stays and maxLocals keeps its old value even
        // though 9 was typed.
        run(form, "okCommand");
        assertSame(form, current());
        assertEquals(maxLocals, code.maxLocals);

        set(form, "maxStackField", "7");
        run(form, "okCommand");
        assertSame(main.editorScreen, current());
        code = (CodeAttribute) saved().methods[1].attributes[0];
        assertEquals(7, code.maxStack);
        assertEquals(9, code.maxLocals);
    }

    @Test
    public void translatesThroughTheStandIn() throws Exception {
        int port;
        // Binding port 0 and closing the socket yields a free port for TranslateServer.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        TranslateServer.main(new String[] { "" + port });
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With these properties the MIDlet's HTTP request goes to TranslateServer as a proxy,
        // which lowercases the text and finds new game in its en|ru list.
        System.setProperty("http.proxyPort", "" + port);
        main.showScreen(0);
        run(main, "translatorCommand");
        Displayable translator = current();
        set(main, "textField", "New game");
        main.languageChoice.setSelectedIndex(0, true);
        run(main, "translateCommand");
        Form form = (Form) current();
        // The answer arrives on another thread and retitles this form, so the test polls the
        // title.
        while (!"Результат".equals(form.getTitle())) {
            Thread.sleep(50);
        }
        assertEquals("новая игра", main.result);
        assertEquals("\nПеревод:", ((StringItem) form.get(1)).getText());
        run(form, "okCommand");
        assertEquals("новая игра", ((TextBox) current()).getString());
        run(form, "backCommand");
        assertSame(translator, current());
        // Going back from the result form clears result.
        assertEquals("", main.result);
    }

    @Test
    public void showsHelpTopics() throws Exception {
        main.showScreen(0);
        run(main, "helpCommand");
        Displayable topics = current();
        assertArrayEquals(EditorStrings.menuTitles, items((List) topics));
        select(EditorStrings.menuTitles[2]);
        Form help = (Form) current();
        assertEquals(EditorStrings.menuTitles[2], help.getTitle());
        assertEquals(EditorStrings.helpTexts[2], ((StringItem) help.get(0)).getText());
        // Back leaves the help page for the topic list, and a second back returns to the start
        // screen.
        run(main, "backCommand");
        assertSame(topics, current());
        run(main, "backCommand");
        assertSame(start, current());
    }
}
