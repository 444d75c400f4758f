package unnamed;

import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.ObjectIntMap;
import com.badlogic.gdx.utils.XmlReader;

/**
 * Phân tích workbook Excel SpreadsheetML (một <Worksheet> mỗi sheet).
 * Hàng đầu tiên của bảng là hàng tiêu đề cột.
 * Hỗ trợ nhiều sheet qua loadWorksheet(file, index).
 *
 * Ô được lưu dưới dạng chuỗi đã cắt. Dùng cell()/cellFloat() để tra theo tên cột.
 */
public class XmlSheet {
    /**
     * Column titles from the first row, in column order; duplicate titles are kept here.
     */
    public final Array<String> headers = new Array<>();
    public final Array<String[]> rows  = new Array<>();
    private final ObjectIntMap<String> columnIndex = new ObjectIntMap<>();

    // ---- trình trợ giúp quét ô ----
    public static String[] parseRow(XmlReader.Element rowElement) {
        Array<String> out = new Array<>();
        for (XmlReader.Element cell : rowElement.getChildrenByName("Cell")) {
            String indexAttr = cell.getAttribute("ss:Index", null);
            // ss:Index bắt đầu từ 1; các ô bị bỏ qua được điền chuỗi rỗng.
            if (indexAttr != null) {
                // ss:Index is 1-based, so "4" after one cell pads two empty strings and the value
                // lands at index 3. A lower index appends at the current position. A non-numeric
                // index throws NumberFormatException.
                int targetIndex = Integer.parseInt(indexAttr) - 1;
                while (out.size < targetIndex) out.add("");
            }
            XmlReader.Element data = cell.getChildByName("Data");
            String value = "";
            if (data != null && data.getText() != null) value = data.getText().trim();
            out.add(value);
        }
        return out.toArray(String.class);
    }

    /** Tải sheet đầu tiên của workbook. */
    public static XmlSheet load(FileHandle file) { return loadWorksheet(file, 0); }

    /** Tải sheet <Worksheet> với chỉ số đã cho của workbook. */
    public static XmlSheet loadWorksheet(FileHandle file, int sheetIndex) {
        return parseWorksheet(new XmlReader().parse(file), sheetIndex);
    }

    /** Tải sheet đầu tiên sau khi thay &#10; bằng khoảng trắng. */
    public static XmlSheet loadFlat(FileHandle file) {
        // The replacement runs on the raw text before parsing, so only the exact "&#10;" spelling
        // becomes a space.
        XmlReader.Element root = new XmlReader().parse(
                file.readString("UTF-8").replace("&#10;", " "));
        return parseWorksheet(root, 0);
    }

    private static XmlSheet parseWorksheet(XmlReader.Element root, int sheetIndex) {
        // A sheetIndex past the last worksheet throws. A worksheet without a Table makes table
        // null, and the loop below throws.
        XmlReader.Element table = root.getChildrenByName("Worksheet")
                .get(sheetIndex).getChildByName("Table");
        XmlSheet sheet = new XmlSheet();
        boolean first = true;
        for (XmlReader.Element row : table.getChildrenByName("Row")) {
            String[] cells = parseRow(row);
            if (first) {
                first = false;
                for (int i = 0; i < cells.length; i++) {
                    sheet.headers.add(cells[i]);
                    // With duplicate titles the later column wins the lookup.
                    sheet.columnIndex.put(cells[i], i);
                }
            } else {
                // Rows can be shorter than headers because trailing cells with no Cell element are
                // never padded.
                sheet.rows.add(cells);
            }
        }
        return sheet;
    }

    public String cell(String[] row, String column) {
        int idx = columnIndex.get(column, -1);
        // An unknown column or a short row reads as "" instead of throwing.
        return idx < 0 || idx >= row.length ? "" : row[idx];
    }

    public float cellFloat(String[] row, String column, float fallback) {
        String value = cell(row, column);
        // Both empty and unparsable cells return fallback.
        if (value.isEmpty()) return fallback;
        try { return Float.parseFloat(value); } catch (NumberFormatException e) { return fallback; }
    }
}
