/*
 * Converts one file, or each matching file in a directory, into a given output directory. convert
 * chooses between named "--" options and two or three positional arguments. Both routes go through
 * convertInputPath, which expands a directory into its files, and then convertFile, which can
 * first turn a non-PDF document into a PDF and picks the output options from a system property.
 * The abstract convertDocument does the final step, so subclasses decide the output format.
 * softwareVersion must be set before convert is called.
 */
package org.jpedal.examples.html;

import com.fenrevia.image.heic.encoder.ImageTypeDetector;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

import org.jpedal.PdfDecoderServer;
import org.jpedal.examples.DocumentToPDFConverter;
import org.jpedal.render.output.ContentOptions;
import org.jpedal.render.output.IDRViewerOptions;
import org.jpedal.render.output.OutputModeOptions;
import org.jpedal.utils.LogWriter;

public abstract class BuildVuBase {
    
    /**
     * Stays null unless a subclass assigns it; BuildVuHtml.main does this before calling convert.
     */
    public static String softwareVersion;

    /**
     * Named mode is used only when the first argument starts with "--" and does not name an
     * existing file, so an input file literally called "--x" still goes the positional route; an
     * empty array always goes positional.
     */
    public void convert(final String[] args) {

        //named options such as --input, --output and --password
        if(args.length != 0 && args[0].startsWith("--") && !new File(args[0]).exists()){
            Map<String, String> properties = ImageTypeDetector.parseArguments(args);
            // --version and --help both exit with status 0 before any conversion, and --version is
            // checked first, so it wins when both are given.
            if(properties.containsKey("--version")){
                System.out.println(softwareVersion);
                System.exit(0);
            }
            if (properties.containsKey("--help")) {
                final String text = ImageTypeDetector.readText(BuildVuBase.class.getResourceAsStream("/help.txt"));
                System.out.println(text);
                System.exit(0);
            }
            final String workingDir = System.getProperty("user.dir");
            // Input and output both default to the working directory, so a run given only
            // --password converts the PDFs in the current directory into that same directory.
            final String inputPath = properties.getOrDefault("--input", workingDir);
            final String outputDir = properties.getOrDefault("--output", workingDir);
            final String password = properties.getOrDefault("--password", null);

            convertInputPath(inputPath, outputDir, password, properties);

        } else {
            //positional arguments
            processArguments(args);
        }
    }

    /**
     * With no arguments, prints the version and usage pointer and, if a display exists, shows a
     * dialog; then any count other than two or three prints usage and exits.
     */
    private void processArguments(String[] args) {
        final int parameterCount = args.length;
        if (args.length == 0) {
            System.out.println("Software version is "+softwareVersion);
            System.out.println("BuildVu needs to be run from the command line see: \n https://help.example/tutorials/run-from-the-command-line");
            if(!GraphicsEnvironment.isHeadless()){
                try {
                    UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
                } catch (final UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException ex) {
                    LogWriter.writeLog("Look and feel not changed: " + ex.getMessage());
                }

                final ImageIcon icon = new ImageIcon(BuildVuBase.class.getResource("/buildvu.png"));
                JFrame frame = new JFrame("BuildVu");
                frame.setIconImage(icon.getImage());
                // The visible undecorated frame only owns the modal dialog below and is disposed
                // once that dialog returns.
                frame.setUndecorated(true);
                frame.setVisible(true);
                frame.setLocationRelativeTo(null);
                JTextField aboutLabel = new JTextField("BuildVu needs to be run from the command line see: \n ");
                aboutLabel.setEditable(false);
                aboutLabel.setBackground(null);
                aboutLabel.setBorder(null);
                final String URL = "https://help.example/tutorials/run-from-the-command-line";
                JLabel commandLine = new JLabel("<html><a href=\"" + URL + "\">Run BuildVu from the command line</a></html>");
                JPanel infoPanel = new JPanel();
                infoPanel.setLayout(new BoxLayout(infoPanel, BoxLayout.Y_AXIS));
                infoPanel.add(aboutLabel);
                infoPanel.add(commandLine);

                commandLine.addMouseListener(new MouseAdapter() {
                    @Override
                    public void mouseEntered(MouseEvent e) {
                        commandLine.setCursor(new Cursor(Cursor.HAND_CURSOR));
                    }

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        // Right-click opens a popup whose one item copies the link to the
                        // clipboard; any other button asks the desktop browser to open it, with a
                        // bad URI or I/O failure shown in a message dialog rather than thrown.
                        if (e.getButton() == MouseEvent.BUTTON3) {
                            JPopupMenu popupMenu = new JPopupMenu();

                            JMenuItem copyURL = new JMenuItem("Copy URL");
                            copyURL.addActionListener((ActionEvent event) -> {
                                StringSelection URLData = new StringSelection(URL);
                                Toolkit.getDefaultToolkit().getSystemClipboard().setContents(URLData, null);
                            });
                            popupMenu.add(copyURL);
                            popupMenu.show(e.getComponent(), e.getX(), e.getY());

                        } else {
                            try {
                                Desktop.getDesktop().browse(new URI(URL));
                            } catch (URISyntaxException use) {
                                javax.swing.JOptionPane.showMessageDialog(frame, "Invalid URL: " + use.getMessage());
                            } catch (IOException ex) {
                                javax.swing.JOptionPane.showMessageDialog(frame, "IO Error: " + ex.getMessage());
                            }
                        }
                    }
                });
                // Blocks until dismissed; control then falls through to the count check, so an
                // empty argument list still ends with the usage text and exit.
                JOptionPane.showMessageDialog(frame, infoPanel, "BuildVu (Version " + softwareVersion + ')', JOptionPane.INFORMATION_MESSAGE);
                frame.dispose();
            }
        }

        // Example: zero arguments print only the usage; four arguments also print each argument.
        // Both cases exit with status 0.
        if(parameterCount != 2 && parameterCount != 3){  //print out common errors
            PdfDecoderServer.showExpiry();
            System.out.println('\n');
            if(parameterCount != 0){
                System.out.println("wrong number of arguments entered");
                final StringBuilder arguments = new StringBuilder();
                for (String argument : args) {
                    arguments.append(argument).append('\n');
                }
                System.out.println("you entered:\n" + arguments + "as the arguments");
            }
            System.out.println("Example takes 2 or 3 parameters");
            System.out.println("Value 1 is the file name or directory of PDF files to process");
            System.out.println("Value 2 is the path to write out the converted document and must end with / or \\ character)");
            System.out.println("Value 3 (optional) password for PDF file");

            System.exit(0);
        }else{//process
            // With three arguments the third is the password, with two it is null; properties are
            // null because positional mode has no named options.
            final String password = args.length > 2 ? args[2] : null;
            convertInputPath(args[0], args[1], password, null);
        }
    }

    private void convertInputPath(final String inputPath, final String outputDir, final String password, final Map<String, String> properties ) {
        // A directory is scanned one level deep; anything else, including a path that does not
        // exist, goes straight to convertFile as a single file.
        final File inputDir = new File(inputPath);
        final File outputDirFile = new File(outputDir);
        if (inputDir.isDirectory()) {
            final File[] files = inputDir.listFiles();
            if (files != null) {
                for (final File file : files) {
                    final String fileName = file.getName();
                    // The extension test ignores case, so "A.PDF" is included, while ".a.pdf" is
                    // skipped; a non-PDF file is included only when the converter executable
                    // property is set and DocumentToPDFConverter accepts its type.
                    final boolean isPDF = fileName.toLowerCase().endsWith(".pdf") && !fileName.startsWith(".");
                    final String libreOfficePath = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
                    if (isPDF || (libreOfficePath != null && DocumentToPDFConverter.hasConvertibleFileType(file))) {
                        // A RuntimeException from convertFile is not caught here, so a failed
                        // document conversion stops the remaining files.
                        convertFile(file, outputDirFile, password, properties);
                    }
                }
            }
        } else {
            convertFile(inputDir, outputDirFile, password, properties);
        }

    }

    /**
     * Convert a single file to the type expected by the software
     *
     * @param inputFile File to be converted
     * @param outputDir Directory to output file to
     * @param password  Optional password to decrypt PDF
     */
    private void convertFile(final File inputFile, final File outputDir, final String password, final Map<String, String> properties) {
        File file = inputFile;
        final String libreOfficePath = System.getProperty("org.jpedal.pdf2html.libreOfficeExecutablePath");
        if (libreOfficePath != null) {
            // Example: with the property set, /in/a.docx is converted and /in/a.pdf beside it is
            // passed on; a ".pdf" extension in any case skips conversion.
            int extensionStart = file.getAbsolutePath().lastIndexOf('.');
            if (extensionStart > 0 && !".pdf".equalsIgnoreCase(file.getAbsolutePath().substring(extensionStart))) {
                boolean overwriteExisting = "true".equalsIgnoreCase(System.getProperty("org.jpedal.pdf2html.allowLibreOfficeOverwrite"));
                try {
                    DocumentToPDFConverter.convert(file, libreOfficePath, overwriteExisting);
                    file = new File(file.getAbsolutePath().substring(0, extensionStart) + ".pdf");
                    // A missing output PDF is wrapped like any converter failure, so callers see a
                    // single RuntimeException type.
                    if(!file.exists()){
                        throw new IOException("PDF file was not generated.");
                    }
                } catch (IOException | InterruptedException e) {
                    throw new RuntimeException("Document conversion to PDF failed. ", e);
                }
            }
        }

        OutputModeOptions options;
        String userViewMode = System.getProperty("org.jpedal.pdf2html.viewMode");
        // Only "content" in any case selects ContentOptions; unset or any other value gives
        // IDRViewerOptions.
        if("content".equalsIgnoreCase(userViewMode)){
            options = new ContentOptions(properties);
        } else {
            options = new IDRViewerOptions(properties);
        }
        convertDocument(file, outputDir, options, password, properties);
    }

    /**
     * Receives the PDF to convert, possibly the generated one rather than the input, plus a
     * password that may be null.
     */
    protected abstract void convertDocument(File file, File outputDir, OutputModeOptions options, String password, Map<String, String> properties);
}
