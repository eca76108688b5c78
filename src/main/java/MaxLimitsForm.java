/*
 * Form for editing the max stack and max locals of the selected method. The constructor fills two
 * numeric fields with the current values. On OK, commandAction writes them into
 * midlet.classFile.methods[midlet.selectedMethod], clears midlet.saved and returns to
 * midlet.editorScreen. Cancel returns without changes.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

final class MaxLimitsForm extends Form implements CommandListener {

    private Command cancelCommand;
    private Command okCommand;
    private TextField maxStackField;
    private TextField maxLocalsField;
    private final Main midlet;

    /**
     * maxStack and maxLocals are only the initial field texts; nothing is written until OK is
     * chosen.
     */
    MaxLimitsForm(Main midlet, int maxStack, int maxLocals) {
        super(midlet.lang.get("85"));
        this.midlet = midlet;
        cancelCommand = new Command(this.midlet.lang.get("29"), Command.BACK, 0);
        okCommand = new Command(this.midlet.lang.get("27"), Command.OK, 0);
        maxStackField = new TextField("Макс. стек:", "" + maxStack, 500, TextField.NUMERIC);
        maxLocalsField = new TextField("Макс. локальных:", "" + maxLocals, 500, TextField.NUMERIC);
        append(maxStackField);
        append(maxLocalsField);
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            try {
                // Both values are parsed before either is stored, so a bad value changes nothing
                // and the form stays shown.
                int maxStack = Integer.parseInt(maxStackField.getString());
                int maxLocals = Integer.parseInt(maxLocalsField.getString());
                MethodInfo method = midlet.classFile.methods[midlet.selectedMethod];
                // Every CodeAttribute of the method receives the new values, not just the first
                // one found.
                for (int i = 0; i < method.attributeCount; i++) {
                    if (method.attributes[i] instanceof CodeAttribute) {
                        ((CodeAttribute) method.attributes[i]).maxStack = maxStack;
                    }
                }
                for (int i = 0; i < method.attributeCount; i++) {
                    if (method.attributes[i] instanceof CodeAttribute) {
                        ((CodeAttribute) method.attributes[i]).maxLocals = maxLocals;
                    }
                }
                // Only reached once both values have parsed, so a rejected entry leaves saved as
                // it was.
                midlet.saved = false;
                midlet.display.setCurrent(midlet.editorScreen);
                return;
            } catch (Exception ignored) {
                return;
            }
        }
        // Cancel discards whatever was typed, and the attributes keep their earlier limits.
        if (command == cancelCommand) {
            midlet.display.setCurrent(midlet.editorScreen);
        }
    }
}
