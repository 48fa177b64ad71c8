package org.jpedal.examples;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class DocumentToPDFConverter {

	/**
	 * Path of system temp files directory
	 */
	private static final String tempDir;

	/**
	 * supported extensions
	 */
	private static final String[] convertibleExtensions;

	private static final Set<String> convertibleTypes;

	static {
        String tmpPath = System.getProperty("java.io.tmpdir");
        // A trailing separator lets line 250 append a folder name straight onto tempDir.
        if (!tmpPath.endsWith("/") && !tmpPath.endsWith("\\")) {
            tmpPath += System.getProperty("file.separator");
        }

        tempDir = tmpPath;

        convertibleExtensions = new String[] {
		        "ODT", "FODT", "ODS", "FODS", "ODP", "FODP", "ODB", "ODG", "FODG", "ODF", "SXW", "STW", "SXC", "STC", "SXI",
		        "STI", "SXD", "STD", "SXM", "DOCX", "XLSX", "PPTX", "DOC", "DOT", "PPT", "PPS", "POT", "XLS", "XLW", "XLT"
		};
        // Set lookups are case-sensitive, so callers must upper-case the extension first.
        convertibleTypes = new HashSet<String>(Arrays.asList(convertibleExtensions));
    }
	
	/** Hidden constructor to prevent instantiation. */
	private DocumentToPDFConverter() {
		// nothing to do
	}


	/**
	 * Converts file using a local install of LibreOffice to the same location and name but with a new .pdf extension
	 * @see #convert(File, String, boolean)
	 * @param source The file to be converted
	 * @param libreOfficeExePath Full path to LibreOffice executable, if running in a headless environment, this should be the headless version
	 * @return The exitCode from the LibreOffice processing application
	 * @throws IOException If there are any file access issues
	 * @throws InterruptedException If the LibreOffice processing application is interrupted
	 */
	public static int convert(File source, String libreOfficeExePath) throws IOException, InterruptedException {
		return convert(source, libreOfficeExePath, false);
	}


	/**
	 * Converts file using a local install of LibreOffice.<br>
	 * <b>NB:</b> File is converted to the same location with a new '.pdf' extension and an overwriteExisting flag parameter.<br>
	 * Each LibreOffice process uses its own temporary user profile, which is deleted afterwards.
	 * @param source The file to be converted. <br><b>NB:</b> The file extension must be '.' + one of the supported extensions in {@link #convertibleExtensions}
	 * @param libreOfficeExePath Full path to LibreOffice executable, if running in a headless environment, this should be the headless version
	 * @param overwriteExisting Delete existing output file with the same name, otherwise throw an IOException if file exists with the same name
	 * @return The exitCode from the LibreOffice processing application
	 * @throws IOException If there are any file access issues
	 * @throws InterruptedException If the LibreOffice processing application is interrupted
	 */
	public static int convert(File source, String libreOfficeExePath, boolean overwriteExisting) throws IOException, InterruptedException {
		if (!source.exists()) {
			throw new FileNotFoundException(source.getAbsolutePath());
		}

		int dotPos = source.getAbsolutePath().lastIndexOf('.');
		if (dotPos <= 0) {
			throw new IOException("Document does not have a valid file extension: " + source.getAbsolutePath());
		}

		// For example report.docx becomes report.pdf in the same folder.
		String target = source.getAbsolutePath().substring(0, dotPos) + ".pdf";
		File targetFile = new File(target);
		if (targetFile.exists()) {
			if (overwriteExisting) {
				// The delete result is not checked.
				targetFile.delete();
			} else {
				throw new IOException("Output file already exists: " + target);
			}
		}

		String libreOfficeUserProfile = (tempDir + "LO-" + UUID.randomUUID()).replace("\\", "/");
		ProcessBuilder pb = new ProcessBuilder(
                libreOfficeExePath,
                "-env:UserInstallation=file:///" + libreOfficeUserProfile,  //separate user profile for each process
                "--headless",
                "--convert-to",
                "pdf",
                source.getName()
        );
		// Only the bare file name is passed, so the working directory must be the source's folder.
		pb.directory(source.getParentFile());
		try {
			Process eHTMLBuilder = pb.start();

			//wait for return code
			return eHTMLBuilder.waitFor();
		} finally {//cleanup user profile
			// Runs even if the start fails or the wait is interrupted, so the temporary profile is
			// always removed.
			deleteRecursively(new File(libreOfficeUserProfile));
		}
	}


	/**
	 * Checks if the file extension is supported for conversion
	 * @param source The file
	 * @return true if this class can translate it
	 */
	public static boolean hasConvertibleFileType(File source) {
		int dotPos = source.getAbsolutePath().lastIndexOf('.');  //TODO check if this could be improved, i.e. .tst.pptx
		// Takes the text after the last dot and upper-cases it, e.g. deck.pptx gives PPTX.
		return dotPos > 0 && convertibleTypes.contains(source.getAbsolutePath().substring(dotPos+1).toUpperCase());
	}


	/**
	 * Recursively delete a directory
	 * @param dir The directory to remove
	 */
	private static void deleteRecursively(File dir) {
		// listFiles returns null when the path is missing or not a directory, so a profile that
		// was never created is tolerated.
		File[] files = dir.listFiles();
		if(files != null){
			for(File file : files){
				if (file.isDirectory()) {
					deleteRecursively(file);
				}
				file.delete();
			}
		}
		dir.delete();
	}

}
