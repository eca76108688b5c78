/*
 * Builds a form for creating or editing a method of the loaded class, with eight access modifiers
 * as multiple choices, a name field and a descriptor field. The first constructor starts with no
 * modifiers and default values, and the second preloads values from the caller. On OK, the checked
 * modifiers are combined into an access-flag mask and the name and descriptor are added to the
 * class's constant pool as UTF-8 constants. The resulting indexes either overwrite the method at
 * main.selectedMethod or go into a new MethodInfo appended to classFile.methods.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class MethodEditForm extends Form implements CommandListener {
    private ChoiceGroup flagsGroup;
    private TextField nameField;
    private TextField typeField;
    private Command backCommand;
    private Command okCommand;
    /**
     * Set only by the constructor used, it decides whether OK appends a new method or overwrites
     * the selected one.
     */
    private boolean isNew;
    private final Main main;
    MethodEditForm(Main main) {
        super(main.lang.get("68"));
        this.main = main;
        this.backCommand = new Command(main.lang.get("29"), Command.BACK, 0);
        this.okCommand = new Command(main.lang.get("27"), Command.OK, 0);
        this.isNew = true;
        // The label order must match the case indexes in getAccessFlags, because bits are assigned
        // by position, not by label text.
        this.flagsGroup = new ChoiceGroup("Флаги доступа", Choice.MULTIPLE, new String[]{"public", "private", "protected", "static", "final", "synchronized", "native", "abstract"}, null);

        // Every choice is unchecked explicitly, so a new method starts with an access mask of 0
        // until the user picks modifiers.
        for(int i = 0; i < this.flagsGroup.size(); ++i) {
            this.flagsGroup.setSelectedIndex(i, false);
        }

        this.nameField = new TextField("Имя", "myMethod", 500, TextField.ANY);
        // The default descriptor ()V is a method with no arguments that returns void.
        this.typeField = new TextField("Тип", "()V", 500, TextField.ANY);
        this.append(this.flagsGroup);
        this.append(this.nameField);
        this.append(this.typeField);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    /**
     * selectedFlags is indexed like the choice labels and must have at most eight entries, because
     * setSelectedIndex beyond the group's size throws; a shorter array leaves the remaining
     * choices untouched.
     */
    MethodEditForm(Main main, boolean[] selectedFlags, String name, String type) {
        super(main.lang.get("84"));
        this.main = main;
        this.backCommand = new Command(main.lang.get("29"), Command.BACK, 0);
        this.okCommand = new Command(main.lang.get("27"), Command.OK, 0);
        this.isNew = false;
        this.flagsGroup = new ChoiceGroup("Флаги доступа", Choice.MULTIPLE, new String[]{"public", "private", "protected", "static", "final", "synchronized", "native", "abstract"}, null);

        for(int i = 0; i < selectedFlags.length; ++i) {
            this.flagsGroup.setSelectedIndex(i, selectedFlags[i]);
        }

        this.nameField = new TextField("Имя", name, 500, TextField.ANY);
        this.typeField = new TextField("Тип", type, 500, TextField.ANY);
        this.append(this.flagsGroup);
        this.append(this.nameField);
        this.append(this.typeField);
        this.addCommand(this.okCommand);
        this.addCommand(this.backCommand);
        this.setCommandListener(this);
    }

    // maps the selected choices to JVM access flag bits
    private int getAccessFlags() {
        // Reads the check state into an array sized to the group, then ORs in one bit per checked
        // position; for example, public (0) and static (3) give 1 | 8 = 9, and adding abstract (7)
        // gives 1033.
        boolean[] selected = new boolean[this.flagsGroup.size()];
        this.flagsGroup.getSelectedFlags(selected);
        int flags = 0;

        for(int i = 0; i < selected.length; ++i) {
            if(selected[i]) {
                switch(i) {
                case 0:
                    flags |= 1;
                    break;
                case 1:
                    flags |= 2;
                    break;
                case 2:
                    flags |= 4;
                    break;
                case 3:
                    flags |= 8;
                    break;
                case 4:
                    flags |= 16;
                    break;
                case 5:
                    flags |= 32;
                    break;
                // The bits jump from 32 to 256 and 1024 because the JVM values for native and
                // abstract do not follow the earlier ones.
                case 6:
                    flags |= 256;
                    break;
                case 7:
                    flags |= 1024;
                    break;
                default:
                    break;
                }
            }
        }

        return flags;
    }

    public final void commandAction(Command command, Displayable displayable) {
        // Edit path: the method at main.selectedMethod is changed in place and keeps its
        // attributes, and main.methodEditing is cleared after returning to the main screen.
        if(command == this.okCommand && !this.isNew) {
            ClassFile classFile = this.main.classFile;
            int methodIndex = this.main.selectedMethod;
            int accessFlags = this.getAccessFlags();
            // Name and descriptor are added as new constants, and the method points to the pool
            // indexes returned; the old constants are not removed here.
            int nameIndex = this.main.classFile.addConstant(new Utf8Constant(this.nameField.getString()));
            int descriptorIndex = this.main.classFile.addConstant(new Utf8Constant(this.typeField.getString()));
            MethodInfo method = classFile.methods[methodIndex];
            method.accessFlags = accessFlags;
            method.nameIndex = nameIndex;
            method.descriptorIndex = descriptorIndex;
            this.main.display.setCurrent(this.main.mainScreen);
            this.main.methodEditing = false;
        } else if(command == this.okCommand && this.isNew) {
            // Add path: the new method gets an Exceptions attribute and a Code attribute, each
            // given its own new UTF-8 name constant.
            Utf8Constant exceptionsName = new Utf8Constant("Exceptions");
            Utf8Constant codeName = new Utf8Constant("Code");
            Attribute[] attributes = new Attribute[2];
            attributes[0] = new ExceptionsAttribute(this.main.classFile.addConstant(exceptionsName));
            attributes[1] = new CodeAttribute(this.main.classFile.addConstant(codeName));
            MethodInfo method = new MethodInfo(this.getAccessFlags(), this.main.classFile.addConstant(new Utf8Constant(this.nameField.getString())), this.main.classFile.addConstant(new Utf8Constant(this.typeField.getString())), attributes);
            ClassFile classFile = this.main.classFile;
            int count = classFile.methodCount;
            // Grows the array by exactly one slot when it is full, so length 3 with methodCount 3
            // becomes length 4, the three entries are copied and the new method lands at index 3;
            // if a spare slot exists, nothing is copied.
            if(classFile.methods.length <= count) {
                MethodInfo[] oldMethods = classFile.methods;
                classFile.methods = new MethodInfo[count + 1];
                System.arraycopy(oldMethods, 0, classFile.methods, 0, count);
            }

            classFile.methods[classFile.methodCount++] = method;
            // The list refresh runs only on the add path, after methodCount has been incremented,
            // so the new entry is included.
            Main.refreshMethods(this.main);
            this.main.display.setCurrent(this.main.mainScreen);
            this.main.methodAdding = false;
            this.main.methodEditing = false;
        } else if(command == this.backCommand) {
            this.main.display.setCurrent(this.main.mainScreen);
        }

    }
}
