/*
 * main streams each jar entry into a new jar under the same name, passing class files through
 * rewriteClass and other entries unchanged. No entry metadata beyond the name is carried over.
 * rewriteClass parses only the constant pool: it replaces text inside UTF-8 entries and copies
 * every other entry by its fixed size with copy. It then appends the rest of the class unchanged.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.zip.*;

/**
 * Build helper: copies a jar, rewriting in every class file's constant pool the relocated compiler
 * package org.jetbrains.kotlin.com.intellij back to com.intellij, so that a compiler plugin built
 * for the embeddable compiler loads into the plain compiler that kotlin-maven-plugin runs.
 * Usage: java RewriteJar.java in.jar out.jar
 */
public class RewriteJar {
    static final String[][] MAP = {
        {"org/jetbrains/kotlin/com/intellij", "com/intellij"},
        {"org.jetbrains.kotlin.com.intellij", "com.intellij"},
    };

    public static void main(String[] args) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                if (e.getName().endsWith(".class")) data = rewriteClass(data);
                out.putNextEntry(new ZipEntry(e.getName()));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    static byte[] rewriteClass(byte[] b) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(b));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(b.length + 256);
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        // Slots run from 1 to count-1. Long and double entries (tags 5 and 6) take two slots,
        // hence the extra i++.
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1: {
                    byte[] s = new byte[in.readUnsignedShort()];
                    in.readFully(s);
                    // ISO-8859-1 maps each byte to one char and back, so non-ASCII modified UTF-8
                    // bytes pass through untouched while the ASCII prefixes are matched.
                    String text = new String(s, StandardCharsets.ISO_8859_1);
                    for (String[] m : MAP) text = text.replace(m[0], m[1]);
                    byte[] t = text.getBytes(StandardCharsets.ISO_8859_1);
                    // Each replacement shortens the text by 21 bytes, e.g.
                    // Lorg/jetbrains/kotlin/com/intellij/psi/PsiElement; becomes
                    // Lcom/intellij/psi/PsiElement;, so the new length always fits the u2 field.
                    out.writeShort(t.length);
                    out.write(t);
                    break;
                }
                case 5: case 6: copy(in, out, 8); i++; break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18: copy(in, out, 4); break;
                case 15: copy(in, out, 3); break;
                case 7: case 8: case 16: case 19: case 20: copy(in, out, 2); break;
                default: throw new IOException("unknown constant pool tag " + tag);
            }
        }
        // No pool entry is added or removed, so every index in the rest of the class still points
        // at the same entry.
        in.transferTo(out);
        out.flush();
        return bytes.toByteArray();
    }

    static void copy(DataInputStream in, DataOutputStream out, int n) throws IOException {
        byte[] buf = new byte[n];
        in.readFully(buf);
        out.write(buf);
    }
}
