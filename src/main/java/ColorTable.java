/**
 * Each entry is implicitly public static final, but its bytes remain writable.
 */
public interface ColorTable
{
    // 3 bytes per color
	byte[] paletteDark   = { 0x00, 0x00, 0x00 };
	byte[] paletteMid    = { 0x0C, 0x18, 0x27 };
	byte[] paletteLight  = { 0x0B, 0x0E, 0x12 };
	byte[] paletteAccent = { 0x0C, 0x0F, 0x12 };
}
