package com.adyen.services.posregister;

import java.util.List;

/**
 * Content that should be printed at receipt
 */
public class Receipt {
    /**
     * Header to be positioned at the start of the receipt
     **/

    private List<ReceiptLine> header;

    /**
     * Content lines
     **/

    private List<ReceiptLine> content;
    /**
     * Footer to be positioned at the end of the receipt
     **/

    private List<ReceiptLine> footer;

    /**
     * Header to be positioned at the start of the receipt
     *
     * @return Header to be positioned at the start of the receipt
     **/

    public List<ReceiptLine> getHeader() {
        return header;
    }

    /**
     * Header to be positioned at the start of the receipt
     *
     * @param header Header to be positioned at the start of the receipt
     **/
    public void setHeader(List<ReceiptLine> header) {
        this.header = header;
    }

    /**
     * Content lines
     *
     * @return Content lines
     **/

    public List<ReceiptLine> getContent() {
        return content;
    }

    /**
     * Content lines
     *
     * @param content Content lines
     **/
    public void setContent(List<ReceiptLine> content) {
        this.content = content;
    }

    /**
     * Footer to be positioned at the end of the receipt
     *
     * @return Footer to be positioned at the end of the receipt
     **/

    public List<ReceiptLine> getFooter() {
        return footer;
    }

    /**
     * Footer to be positioned at the end of the receipt
     *
     * @param footer Footer to be positioned at the end of the receipt
     **/
    public void setFooter(List<ReceiptLine> footer) {
        this.footer = footer;
    }

    /**
     * Prints header, content and footer in that fixed order. A null block prints a placeholder,
     * and an empty block prints only its heading.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("\nReceipt\n");

        sb.append("header\n");
        if (header != null) {
            for (ReceiptLine line : header) {
                // Lines print in list order, not sorted by position. A null element throws
                // NullPointerException here.
                sb.append(line.describe());
            }
        } else {
            sb.append("no header available\n");
        }

        sb.append("content\n");
        if (content != null) {
            for (ReceiptLine line : content) {
                sb.append(line.describe());
            }
        } else {
            sb.append("no content available\n");
        }
        sb.append("footer\n");
        if (footer != null) {
            for (ReceiptLine line : footer) {
                sb.append(line.describe());
            }
        } else {
            sb.append("no footer available\n");
        }

        return sb.toString();
    }
}
