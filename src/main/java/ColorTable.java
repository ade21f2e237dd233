/**
 * Each entry is implicitly public static final, but its bytes remain writable.
 */
public interface ColorTable
{
    // A digit strip's metrics, one byte per digit size
	byte[] digitX      = { 0x00, 0x00, 0x00 };
	byte[] digitY      = { 0x0C, 0x18, 0x27 };
	byte[] digitWidth  = { 0x0B, 0x0E, 0x12 };
	byte[] digitHeight = { 0x0C, 0x0F, 0x12 };
}
