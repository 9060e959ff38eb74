/*
 * Builds string identifiers for ink predicates and semantic objects by joining a versioned
 * ontology prefix with a local name, grouped into nested objects per ontology. The prefixes are
 * private to Syntax, but Kotlin lets the nested objects read them. Each nested object computes its
 * values when it is first accessed, and that access reads the outer object's prefixes. The
 * attribute prefixes are built from the shape and math prefixes, so they must be declared after
 * them, because object properties initialize from top to bottom. CommonViews is the exception: it
 * holds fixed view names, one legacy set of full URIs and one set of short names.
 */
package com.renreria.ink.format.semantics

/**
 * defines ink predicates and semantic triple objects
 */
object Syntax {
    /** semantic prefix */
    private val SEM_PREFIX = "will://semantic/3.0/"

    // document segmentation ontology
    /** segmentation prefix */
    private val DOC_SEG_PREFIX = "will://segmentation/3.0/"

    // shapes and their attributes ontology
    /** shape prefix */
    private val SHAPES_PREFIX = "will://shapes/3.0/"
    /** shape attributes prefix */
    private val SHAPE_ATTRIBUTES_PREFIX = SHAPES_PREFIX + "attr/"

    // math ontology
    /** math prefix */
    private val MATH_PREFIX = "will://math/3.0/"
    /** math attributes prefix */
    private val MATH_ATTRIBUTES_PREFIX = MATH_PREFIX + "attr/"

    /**
     * generic predicates and objects used by other ontologies
     */
    object CommonRDF {
        /** rdf type predicate */
        val PredRdfHasType = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type"

        /** locale predicate */
        val Locale = "http://ogp.me/ns#locale"
    }

    /**
     * semantic ontology / ink encapsulation
     */
    object Semantics {
        val PRED_HAS_SEMANTICS = SEM_PREFIX + "hasSemantic"

        val PRED_HAS_SOURCE = SEM_PREFIX + "hasSource"
        val PRED_HAS_URI = SEM_PREFIX + "hasUri"

        // generic
        val PRED_HAS_ABSTRACT = SEM_PREFIX + "hasAbstract"
        val PRED_HAS_IMAGE_URL = SEM_PREFIX + "hasImage"
        val PRED_HAS_THUMB_URL = SEM_PREFIX + "hasThumb"
        val PRED_HAS_ARTICLE_URL = SEM_PREFIX + "hasArticle"
        val PRED_HAS_TYPE = SEM_PREFIX + "hasType"
        val PRED_HAS_CATEGORY = SEM_PREFIX + "hasCategory"
        val PRED_HAS_LABEL = SEM_PREFIX + "hasLabel"
        val PRED_HAS_ALTERNATIVE = SEM_PREFIX + "hasAlt"
        val PRED_HAS_BOUNDING_BOX = SEM_PREFIX + "hasBBox"

        val PRED_HAS_NAMED_ENTITY_DEFINITION = SEM_PREFIX + "hasNamedEntityDefinition"
        val PRED_HAS_RELEVANT_CONCEPT = SEM_PREFIX + "hasRelevantConcept"

        val PRED_IS = SEM_PREFIX + "is"
        val PRED_HAS_CONFIDENCE = SEM_PREFIX + "hasConfidence"

        // geolocation
        val PRED_HAS_GEO_LOCATION = SEM_PREFIX + "hasGeoLocation"
        val PRED_HAS_WEBSITE = SEM_PREFIX + "hasWebsite"
        val PRED_HAS_LOCATION_TYPE = SEM_PREFIX + "hasLocationType"

        // contact entry
        val PRED_HAS_FIRST_NAME = SEM_PREFIX + "hasFirstname"
        val PRED_HAS_LAST_NAME = SEM_PREFIX + "hasLastname"
        val PRED_HAS_DESCRIPTION = SEM_PREFIX + "hasDescription"
        val PRED_HAS_EMAIL = SEM_PREFIX + "hasEmail"

        // date range
        val PRED_HAS_START_DATE = SEM_PREFIX + "hasStartDate"
        val PRED_HAS_END_DATE = SEM_PREFIX + "hasEndDate"

        /**
         * Unlike the predicates above, this value does not begin with SEM_PREFIX; it is a fixed,
         * unprefixed string.
         */
        val SEMANTIC_SOURCE_DBPEDIA = "https://wiki.dbpedia.org/"
    }

    /**
     * AtomSegment types / recognized segments
     */
    object ContentSegmentation {
        val TYPE_WORD = DOC_SEG_PREFIX + "Word"
        val TYPE_TEXTLINE = DOC_SEG_PREFIX + "TextLine"
        val TYPE_PARAGRAPH = DOC_SEG_PREFIX + "Paragraph"
        val TYPE_SHAPE = DOC_SEG_PREFIX + "Shape"
        val TYPE_TEXTREGION = DOC_SEG_PREFIX + "TextRegion"

        val TYPE_PHRASE = DOC_SEG_PREFIX + "Phrase"
        val TYPE_TEXT_PARAGRAPH = DOC_SEG_PREFIX + "Paragraph"
        val TYPE_LINE_BREAK = DOC_SEG_PREFIX + "LineBreak"
        /**
         * Despite its math name, this type is built from the segmentation prefix, not MATH_PREFIX.
         */
        val MATH_BLOCK = DOC_SEG_PREFIX + "MathBlock"
    }

    /**
     * MathBlock predicates and objects
     */
    object Math {
        val MATH_EXPRESSION = MATH_PREFIX + "Expression"
        val MATH_OPERAND = MATH_PREFIX + "Operand"

        val TYPE = MATH_ATTRIBUTES_PREFIX + "type"
        val LABEL = MATH_ATTRIBUTES_PREFIX + "label"

        val HAS_LATEX_REPRESENTATION = MATH_ATTRIBUTES_PREFIX + "hasLatexRepresentation"
    }

    /**
     * Shape predicates and objects
     */
    object Shapes {
        val RECTANGLE = SHAPES_PREFIX + "Rectangle"
        val CIRCLE = SHAPES_PREFIX + "Circle"
        val ELLIPSE = SHAPES_PREFIX + "Ellipse"
        val TRIANGLE = SHAPES_PREFIX + "Triangle"
        val DOODLE = SHAPES_PREFIX + "Doodle"

        val ARC = SHAPES_PREFIX + "Arc"
        val LINE = SHAPES_PREFIX + "Line"
        val POLYGON = SHAPES_PREFIX + "Polygon"

        val PARALLELOGRAM = SHAPES_PREFIX + "Parallelogram"
        val RHOMBUS = SHAPES_PREFIX + "Rhombus"

        val POINTS = SHAPE_ATTRIBUTES_PREFIX + "points"
        val POINT = SHAPE_ATTRIBUTES_PREFIX + "pt"
        val POINT_1 = SHAPE_ATTRIBUTES_PREFIX + "pt1"
        val POINT_2 = SHAPE_ATTRIBUTES_PREFIX + "pt2"
        val POINT_3 = SHAPE_ATTRIBUTES_PREFIX + "pt3"
        val RADIUS = SHAPE_ATTRIBUTES_PREFIX + "radius"
        val RADIUS_X = SHAPE_ATTRIBUTES_PREFIX + "radiusX"
        val RADIUS_Y = SHAPE_ATTRIBUTES_PREFIX + "radiusY"
        val RECT = SHAPES_PREFIX + "rect"
        val CENTER_POINT = SHAPE_ATTRIBUTES_PREFIX + "centerPoint"
        val ANGLE = SHAPE_ATTRIBUTES_PREFIX + "angle"
        val PHI_ANGLE = SHAPE_ATTRIBUTES_PREFIX + "phiAngle"
        val START_ANGLE = SHAPE_ATTRIBUTES_PREFIX + "startAngle"
        val SWEEP_ANGLE = SHAPE_ATTRIBUTES_PREFIX + "sweepAngle"
    }

    /**
     * These are const val, unlike the other groups, so each use is inlined at compile time; the
     * legacy names are written out as full literals rather than built from a prefix.
     */
    object CommonViews {
        // legacy
        const val LEGACY_HWR = "will://views/3.0/HWR"
        const val LEGACY_NER = "will://views/3.0/NER"

        /**
         * A read-only list of the two legacy names; a membership test against it compares whole
         * strings, so a short name such as hwr never matches.
         */
        val reservedLegacyViewNames = listOf<String>(
            LEGACY_HWR,
            LEGACY_NER
        )

        // new
        const val HWR = "hwr"
        const val NER = "ner"
        const val MAIN_TREE = "main"

        /**
         * The short reserved names, MAIN_TREE among them, are kept apart from the legacy list, so
         * code that must reject both kinds has to check each list.
         */
        val reservedViewNames = listOf<String>(
            HWR,
            NER,
            MAIN_TREE
        )
    }
}
