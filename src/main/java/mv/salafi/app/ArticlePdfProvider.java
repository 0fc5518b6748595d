package mv.salafi.app;

import androidx.core.content.FileProvider;

// FileProvider used to share offline article PDFs.

public final class ArticlePdfProvider extends FileProvider {}
