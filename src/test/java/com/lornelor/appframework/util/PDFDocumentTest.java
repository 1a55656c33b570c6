/*
 * Tests PDFDocument on PDFs built on the fly with iText: form filling and flattening, placing an
 * image in a form field and free text, merging, a message page in a CJK font, and streaming a file
 * to a servlet response. The form tests share one flow: openTemplate with source and target paths,
 * the update calls, then close, after which a PdfReader inspects the target. makeForm and makeText
 * create the inputs. response is a dynamic proxy that records only the content type and the bytes
 * written.
 */
package com.lornelor.appframework.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.TextField;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PDFDocumentTest {

    /**
     * A system TrueType font; the test that needs it is skipped by assumeTrue when the file is
     * absent.
     */
    private static final String FONT = "/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fillsFormFieldsAndFlattensThem() throws Exception {
        String form = makeForm("form.pdf");
        String out = path("filled.pdf");
        PDFDocument doc = new PDFDocument();
        assertTrue(doc.openTemplate(form, out));
        assertTrue(doc.hasKey("name"));
        assertTrue(doc.updateBookMark("name", "Alice Smith"));
        // updateBookMark returns false for a field name the form does not have.
        assertFalse("an unknown field is not filled", doc.updateBookMark("nosuch", "x"));
        // The output file is read only after close.
        doc.close();

        PdfReader reader = new PdfReader(out);
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Alice Smith"));
        // Flattening turns the field values into page content, so text extraction finds the value
        // while no AcroForm fields remain.
        assertTrue("flattened: no fields left", reader.getAcroFields().getFields().isEmpty());
        reader.close();
    }

    @Test
    public void placesImageInFieldAndText() throws Exception {
        assumeTrue(new File(FONT).isFile());
        String png = path("logo.png");
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", new File(png));
        String out = path("image.pdf");
        PDFDocument doc = new PDFDocument();
        assertTrue(doc.openTemplate(makeForm("form.pdf"), out));
        assertTrue(doc.updateImageBookMark("photo", png));
        // A missing image file makes updateImageBookMark return false without ending the document.
        assertFalse(doc.updateImageBookMark("photo", path("missing.png")));
        assertTrue(doc.addText("Printed note", FONT, 50, 600, 400, 640, 1, 12f, false));
        doc.close();

        PdfReader reader = new PdfReader(out);
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("Printed note"));
        // An XObject dictionary in the page resources shows that an image was drawn on page 1.
        PdfDictionary xobjects = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT);
        assertNotNull("the image is on the page", xobjects);
        reader.close();
    }

    @Test
    public void mergesPagesOfAllFilesInOrder() throws Exception {
        String merged = path("merged.pdf");
        // A path that does not exist sits between two real files; it is skipped, so the result has
        // two pages in input order.
        PDFDocument.mergePdf(new String[] {makeText("a.pdf", "First file"), path("absent.pdf"),
                makeText("b.pdf", "Second file")}, merged);
        PdfReader reader = new PdfReader(merged);
        assertEquals(2, reader.getNumberOfPages());
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("First file"));
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 2).contains("Second file"));
        reader.close();
    }

    @Test
    public void writesMessagePdfInChineseFont() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The message goes to the caller's stream; the checks read the first font on page 1, which
        // must be STSong-Light, and find the same text again.
        assertNotNull(new PDFDocument().createMsgPdf(out, "\u6587\u4ef6\u4e0d\u5b58\u5728"));
        PdfReader reader = new PdfReader(out.toByteArray());
        PdfDictionary fonts = reader.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.FONT);
        PdfDictionary font = fonts.getAsDict(fonts.getKeys().iterator().next());
        assertTrue(font.getAsName(PdfName.BASEFONT).toString().startsWith("/STSong-Light"));
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 1).contains("\u6587\u4ef6\u4e0d\u5b58\u5728"));
        reader.close();
    }

    @Test
    public void streamsPdfToResponseOrReportsMissingFile() throws Exception {
        String pdf = makeText("c.pdf", "Streamed");
        Map<String, String> headers = new HashMap<String, String>();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        PDFDocument doc = new PDFDocument();
        // An existing file is copied byte for byte with content type application/pdf.
        assertTrue(doc.printServlet(pdf, response(headers, body)));
        assertEquals("application/pdf", headers.get("contentType"));
        assertArrayEquals(Files.readAllBytes(new File(pdf).toPath()), body.toByteArray());

        // The body is emptied so the second call can be shown to write nothing.
        body.reset();
        // A missing file returns false, writes no bytes and leaves its name in getErrorMessage.
        assertFalse(doc.printServlet(path("none.pdf"), response(headers, body)));
        assertTrue(doc.getErrorMessage().contains("none.pdf"));
        assertEquals(0, body.size());
    }

    /**
     * One page with a line of text and two text fields, name and photo, given as rectangles in PDF
     * points from the lower-left corner.
     */
    private String makeForm(String name) throws Exception {
        String file = path(name);
        Document document = new Document();
        PdfWriter writer = PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph("Form"));
        TextField field = new TextField(writer, new Rectangle(100, 700, 300, 720), "name");
        writer.addAnnotation(field.getTextField());
        TextField photo = new TextField(writer, new Rectangle(100, 400, 300, 500), "photo");
        writer.addAnnotation(photo.getTextField());
        document.close();
        return file;
    }

    private String makeText(String name, String text) throws Exception {
        String file = path(name);
        Document document = new Document();
        PdfWriter.getInstance(document, new FileOutputStream(file));
        document.open();
        document.add(new Paragraph(text));
        document.close();
        return file;
    }

    private String path(String name) {
        return new File(tmp.getRoot(), name).getAbsolutePath();
    }

    /** A response that keeps the content type and the body. */
    private static HttpServletResponse response(final Map<String, String> headers, final ByteArrayOutputStream body) {
        // Only write(int) is overridden, so bulk writes reach it one byte at a time through
        // OutputStream's default methods.
        final ServletOutputStream stream = new ServletOutputStream() {
            @Override
            public void write(int b) throws IOException {
                body.write(b);
            }

            @Override
            public boolean isReady() {
                return true;
            }

            @Override
            public void setWriteListener(WriteListener listener) {
            }
        };
        // Every other method returns null, which suits void methods but would throw
        // NullPointerException for a method returning a primitive.
        return (HttpServletResponse) Proxy.newProxyInstance(PDFDocumentTest.class.getClassLoader(),
                new Class<?>[] {HttpServletResponse.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if ("getOutputStream".equals(method.getName())) {
                            return stream;
                        }
                        if ("setContentType".equals(method.getName())) {
                            headers.put("contentType", (String) args[0]);
                        }
                        return null;
                    }
                });
    }
}
